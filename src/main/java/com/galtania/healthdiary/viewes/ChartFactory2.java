/*
 * Makes chart views with the project's own smooth time chart.
 */
package com.galtania.healthdiary.viewes;

import android.content.Context;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory2 {

    /**
     * Wraps a TimeChart2, which draws each series as a curve, in a GraphicalView that the caller
     * adds to its layout. The format string is handed to the chart as its date format.
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        TimeChart2 chart = new TimeChart2(dataset, renderer);
        chart.setDateFormat(format);
        return new GraphicalView(context, chart);
    }
}
