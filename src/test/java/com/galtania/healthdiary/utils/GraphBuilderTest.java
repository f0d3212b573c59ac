/*
 * Tests GraphBuilder with the charting classes under stubs: how records become time series, the X
 * range of the whole scale, and whether the smooth year curve ever turns back in time. Each test
 * starts the home activity only to have a context and preferences, then builds a GraphBuilder over
 * a few hand-made records.
 */
package com.galtania.healthdiary.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.app.AppCompatActivity;

import com.galtania.healthdiary.dataobject.DataForAdapterCategoryDetails;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.healthdiary;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphBuilderTest {

    private static ParameterRecord record(long time, Object... values) {
        ParameterValue[] parameterValues = new ParameterValue[values.length];
        for (int i = 0; i < values.length; i++) {
            parameterValues[i] = new ParameterValue(null, null, 10L + i, values[i]);
        }
        return new ParameterRecord(null, null, new Date(time), parameterValues);
    }

    @Test
    public void oneTimeSeriesPerNumberParameterInTimeOrder() {
        AppCompatActivity activity = Robolectric.buildActivity(healthdiary.class).setup().get();
        // Records are given newest first, and non-numeric values are skipped: the first column
        // gives a series sorted by time (1000 → 2.5, then 1.5), the second none, the third a
        // single point.
        ParameterRecord[] records = {record(3000, 1.5, "note", 7.0), record(1000, 2.5, "x", "not a number")};
        GraphBuilder builder = new GraphBuilder(activity,
                new DataForAdapterCategoryDetails(records, new ParameterDescriptor[3], activity));

        XYMultipleSeriesDataset dataset = builder.buildDateDataset(builder.data.getParameterRecords());

        assertEquals(2, dataset.getSeriesCount());
        assertEquals(1000, dataset.getSeriesAt(0).getX(0), 0);
        assertEquals(2.5, dataset.getSeriesAt(0).getY(0), 0);
        assertEquals(1.5, dataset.getSeriesAt(0).getY(1), 0);
        assertEquals(1, dataset.getSeriesAt(1).getItemCount());
    }

    @Test
    public void theWholeScaleSpansTheRecords() {
        AppCompatActivity activity = Robolectric.buildActivity(healthdiary.class).setup().get();
        ParameterRecord[] records = {record(9000, 1.0), record(5000, 2.0), record(1000, 3.0)};
        GraphBuilder builder = new GraphBuilder(activity,
                new DataForAdapterCategoryDetails(records, new ParameterDescriptor[1], activity));
        GraphicalView view = builder.createTempGraph(activity);
        // ALL stretches the X axis from the earliest record (1000) to the latest (9000).
        builder.rescaleChart(view, GraphBuilder.Scale.ALL);

        XYMultipleSeriesRenderer renderer = ((TimeChart) view.getChart()).getRenderer();
        assertEquals(1000, renderer.getXAxisMin(), 0);
        assertEquals(9000, renderer.getXAxisMax(), 0);
    }

    @Test
    public void theSmoothYearChartMovesOnlyForwardInTime() {
        AppCompatActivity activity = Robolectric.buildActivity(healthdiary.class).setup().get();
        // Chart style 1 is written to the "Settings" preferences before the builder is made, so
        // the smooth style is used.
        activity.getSharedPreferences("Settings", 0).edit().putInt(GraphBuilder.CHART_STYLE, 1).commit();
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // Uneven gaps (9 and 10 days close together, then 40 and 250) are where a smoothed curve
        // could swing back in time.
        ParameterRecord[] records = {record(now - 2 * day, 5.0), record(now - 9 * day, 9.0),
                record(now - 10 * day, 4.0), record(now - 40 * day, 8.0), record(now - 250 * day, 5.0)};
        GraphBuilder builder = new GraphBuilder(activity,
                new DataForAdapterCategoryDetails(records, new ParameterDescriptor[1], activity));
        GraphicalView view = builder.createTempGraph(activity);
        builder.rescaleChart(view, GraphBuilder.Scale.YEAR);

        List<Path> paths = new ArrayList<>();
        // This canvas keeps each path handed to drawPath instead of painting it, so the curve's
        // shape can be inspected.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                paths.add(path);
            }
        };
        view.getChart().draw(canvas, 0, 0, 800, 400, new Paint());

        // approximate returns (fraction, x, y) triples, so the x values sit at 1, 4, 7…; each is
        // checked against the one three places back, with 0.01 px slack for float error.
        float[] curve = paths.get(0).approximate(0.1f);
        for (int i = 4; i < curve.length; i += 3) {
            assertTrue("x " + curve[i] + " after " + curve[i - 3], curve[i] >= curve[i - 3] - 0.01f);
        }
    }
}
