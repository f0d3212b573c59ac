/*
 * Turns a category's records into an achartengine time chart and later moves the chart's visible
 * date window. The constructor reads the screen density factor and three style choices from the
 * "Settings" preferences into fields that the renderer helpers read. createTempGraph builds a
 * dataset with one series per numeric parameter column and a renderer with one series renderer per
 * series. It sets a seven-day window ending now, then picks the stock chart or the ChartFactory2
 * chart by the chart style. rescaleChart takes the view that createTempGraph returned and resets
 * its x-axis range and label format for a Scale.
 */
package com.galtania.healthdiary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;

import com.galtania.healthdiary.dataobject.DataForAdapterCategoryDetails;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.viewes.ChartFactory2;
import com.galtania.healthdiary.viewes.TimeChart2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphBuilder {
    public static final String CHART_STYLE = "chart_style";
    public static final String LINE_STYLE = "chart_line";
    public static final String MARKERS_STYLE = "chart_markers";

    private static final long DAY = 1000 * 60 * 60 * 24;
    private static final long HOUR = 1000 * 60 * 60;
    private static final int HOURS = 24;
    /**
     * Pixels per density-independent pixel; every dp size below is multiplied by it, so a value of
     * 2 turns 6 dp into 12 px.
     */
    float scale = 1;
    /**
     * Supplies the records both for building the chart and for the ALL range in rescaleChart.
     */
    DataForAdapterCategoryDetails data = null;
    private int iLineStyle, iMarkerStyle, iChartStyle;
    /**
     * Both values are overwritten by the constructor, so these defaults never reach a renderer.
     */
    private float lineWidth = 6f, pointSize = 6f;

    public GraphBuilder(Context context, DataForAdapterCategoryDetails data) {
        scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        this.data = data;

        // The context must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException.
        AppCompatActivity act = (AppCompatActivity) context;
        SharedPreferences pref = act.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        iLineStyle = pref.getInt(LINE_STYLE, 0);
        // Line width in dp is the stored style plus one: style 0 gives 1 dp, and style 2 gives 3
        // dp, which is 6 px at a scale of 2.
        lineWidth = (iLineStyle + 1) * 1f;

        iMarkerStyle = pref.getInt(MARKERS_STYLE, 0);
        // Marker size in dp is three times the stored style, so style 0 gives size 0 and style 2
        // gives 6 dp.
        pointSize = iMarkerStyle * 3f;

        // Read in createTempGraph: 0 selects ChartFactory, and any other value selects
        // ChartFactory2.
        iChartStyle = pref.getInt(CHART_STYLE, 0);
    }

    /**
     * Returns null when there are no records or when no parameter column in the first record is
     * numeric; rescaleChart ignores a null view.
     */
    public GraphicalView createTempGraph(Context context) {
        ArrayList<ParameterRecord> records = data.getParameterRecords();
        if (records.size() > 0) {
            XYMultipleSeriesDataset dataset = buildDateDataset(records);
            if (dataset.getSeriesCount() > 0) {
                // The three colours cycle across series by index, so a fourth series reuses the
                // first colour.
                int[] colors = new int[]{Color.rgb(139, 195, 74), Color.rgb(255, 152, 0), Color.rgb(0, 150, 136)};
                PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE, PointStyle.CIRCLE};
                XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles, dataset.getSeriesCount());
                Calendar nowDate = Calendar.getInstance(Locale.getDefault());
                // Setting only year, month and day keeps the current time of day, so the window
                // ends at this moment and starts at the same clock time seven days earlier.
                nowDate.set(nowDate.get(Calendar.YEAR), nowDate.get(Calendar.MONTH), nowDate.get(Calendar.DAY_OF_MONTH));
                double maxDate = nowDate.getTime().getTime();
                nowDate.add(Calendar.DAY_OF_YEAR, -7);
                double minDate = nowDate.getTime().getTime();
                // Applies the seven-day x range, no titles, and light grey axes and labels.
                setChartSettings(renderer, null, "", "", minDate, maxDate, 80, 110, Color.LTGRAY, Color.LTGRAY);
                renderer.setXLabels(5);
                renderer.setYLabels(5);
                renderer.setShowGrid(true);
                renderer.setXLabelsAlign(Paint.Align.CENTER);
                renderer.setYLabelsAlign(Paint.Align.RIGHT);
                renderer.setYLabelsVerticalPadding(-6 * scale);
                renderer.setBackgroundColor(Color.rgb(247, 247, 247));
                renderer.setApplyBackgroundColor(true);
                renderer.setGridColor(Color.rgb(153, 153, 153));
                renderer.setYLabelsPadding(6 * scale);
                renderer.setYLabelsColor(0, Color.rgb(153, 153, 153));
                renderer.setXLabelsColor(Color.rgb(153, 153, 153));
                renderer.setMarginsColor(Color.WHITE);

                if (iChartStyle == 0) {
                    // A second dataset is built from the same records, so its series count equals
                    // the number of series renderers just created; ChartFactory rejects a dataset
                    // and renderer whose series counts differ. The "dd" format labels ticks by day
                    // of month.
                    return ChartFactory.getTimeChartView(context, buildDateDataset(records), renderer, "dd");
                } else {

                    return ChartFactory2.getTimeChartView(context, buildDateDataset(records), renderer, "dd");
                }
            }
        }
        return null;
    }

    /**
     * Changes only the x range and date label format of an existing chart, then repaints; the
     * plotted data stays as it was.
     */
    public void rescaleChart(GraphicalView view, Scale scale) {
        if (view != null) {
            double maxDate = 0;
            double minDate = 0;
            String dateFormat = "";

            Calendar nowDate = Calendar.getInstance(Locale.getDefault());
            int year = nowDate.get(Calendar.YEAR);
            int month = nowDate.get(Calendar.MONTH);
            int day = nowDate.get(Calendar.DAY_OF_MONTH);

            // ALL spans the records, from the oldest to the newest.
            switch (scale) {
                case DAY:
                    dateFormat = "HH:mm";
                    // Hour, minute and second are zeroed, so the window runs from the start of
                    // yesterday to the start of today and is labelled by clock time.
                    nowDate.set(year, month, day, 0, 0, 0);
                    maxDate = nowDate.getTime().getTime();
                    nowDate.add(Calendar.DAY_OF_YEAR, -1);
                    minDate = nowDate.getTime().getTime();
                    break;
                case WEEK:
                    dateFormat = "dd";
                    // As in createTempGraph, the time of day is kept, so this window covers the
                    // last seven days up to now.
                    nowDate.set(year, month, day);
                    maxDate = nowDate.getTime().getTime();
                    nowDate.add(Calendar.DAY_OF_YEAR, -7);
                    minDate = nowDate.getTime().getTime();
                    break;
                case MONTH:
                    dateFormat = "dd";
                    nowDate.set(year, month, day);
                    maxDate = nowDate.getTime().getTime();
                    // This goes 31 days back, not one calendar month, so the span is the same
                    // length whatever the current month.
                    nowDate.add(Calendar.DAY_OF_YEAR, -31);
                    minDate = nowDate.getTime().getTime();
                    break;
                case YEAR:
                    dateFormat = "MMM";
                    nowDate.set(year, month, day);
                    maxDate = nowDate.getTime().getTime();
                    nowDate.add(Calendar.DAY_OF_YEAR, -365);
                    minDate = nowDate.getTime().getTime();
                    break;
                case ALL:
                    // Records are kept newest first.
                    dateFormat = "MMM yy";
                    // This needs at least one record; an empty list throws
                    // IndexOutOfBoundsException here.
                    maxDate = data.getParameterRecords().get(0).getCreateDate().getTime();
                    minDate = data.getParameterRecords().get(data.getParameterRecords().size() - 1).getCreateDate().getTime();
                    break;
            }
            AbstractChart chart = view.getChart();
            // Only TimeChart and TimeChart2 are handled; any other chart type fails the cast below
            // with ClassCastException.
            if (chart instanceof TimeChart){
                TimeChart timeChart = (TimeChart) chart;
                timeChart.setDateFormat(dateFormat);

                // Changing the renderer's axis bounds is what moves the window; the repaint below
                // makes it visible.
                timeChart.getRenderer().setXAxisMin(minDate);
                timeChart.getRenderer().setXAxisMax(maxDate);
            }
            else {
                TimeChart2 timeChart = (TimeChart2) chart;
                timeChart.setDateFormat(dateFormat);
                timeChart.getRenderer().setXAxisMin(minDate);
                timeChart.getRenderer().setXAxisMax(maxDate);
            }

            view.repaint();
        }
    }

    /**
     * count is how many series renderers to add, one for each series in the dataset.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, int count) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        setRenderer(renderer, colors, styles, count);
        return renderer;
    }

    /**
     * Colours and styles wrap around by index, so an empty array makes the modulo throw
     * ArithmeticException.
     */
    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles, int values) {
        renderer.setAxisTitleTextSize(16 * scale);
        renderer.setChartTitleTextSize(8 * scale);
        renderer.setLabelsTextSize(16 * scale);
        renderer.setLegendTextSize(8 * scale);
        renderer.setPointSize(pointSize * scale);
        // Margins follow achartengine's top, left, bottom, right order and are converted from dp
        // to whole pixels.
        renderer.setMargins(new int[]{(int) (25 * scale), (int) (40 * scale), (int) (40 * scale), (int) (10 * scale)});
        for (int i = 0; i < values; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i % colors.length]);
            r.setPointStyle(styles[i % styles.length]);
            r.setFillPoints(true);
            // The point stroke width follows the marker size, so marker style 0 also gives a zero
            // stroke.
            r.setPointStrokeWidth(pointSize * scale);
            r.setLineWidth(lineWidth * scale);
            r.setShowLegendItem(false);
            renderer.addSeriesRenderer(r);
        }
    }

    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title,
                                    String xTitle, String yTitle, double min, double max, double minY, double maxY, int axeColor, int labelColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(min);
        renderer.setXAxisMax(max);

        renderer.setAxesColor(axeColor);
        renderer.setLabelsColor(labelColor);
    }

    /**
     * Series are chosen from the first record: each value that is not a String becomes one
     * TimeSeries titled with its parameter id. Each series is filled from the value at the same
     * array position in every record.
     */
    protected XYMultipleSeriesDataset buildDateDataset(ArrayList<ParameterRecord> records) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        if (records.size() > 0) {
            ParameterValue[] apv = records.get(0).getParametersValues();
            // k tracks the position in the value array and also advances for String columns, so
            // each series reads the same column in every record.
            int k = 0;
            for (ParameterValue pv : apv) {
                if (!(pv.getValue() instanceof String)) {
                    TimeSeries series = new TimeSeries("" + pv.getParameterId());
                    int size = records.size();
                    int i = 0;
                    for (i = 0; i < size; i++) {
                        try {
                            // A value that is null or not a Double, or a record with too few
                            // values, throws here, and only that point is dropped. For example,
                            // values 5.0, "n/a" and 7.0 across three records give a two-point
                            // series.
                            series.add(records.get(i).getCreateDate(), (Double) records.get(i).getParametersValues()[k].getValue());
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    // The series is added even when every point was dropped, so a series may be
                    // empty.
                    dataset.addSeries(series);
                }
                k++;
            }
        }
        return dataset;
    }

    /**
     * Each constant selects a window length and a label format in rescaleChart.
     */
    public enum Scale {
        DAY, WEEK, MONTH, YEAR, ALL
    }
}
