/*
 * Replacement for the charting library's chart factory (the library is served by no registry
 * here): the time chart view, the one chart this app asks it for.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        TimeChart chart = new TimeChart(dataset, renderer);
        chart.setDateFormat(format);
        return new GraphicalView(context, chart);
    }
}
