/*
 * The smooth variant of the time chart: each series is drawn as a curve through its points
 * (Catmull-Rom segments as cubic Bezier curves) instead of straight lines, with dates on the X
 * axis.
 */
package com.galtania.healthdiary.viewes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TimeChart2 extends XYChart {

    public TimeChart2(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer seriesRenderer) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        int last = points.length - 2;
        for (int i = 0; i < last; i += 2) {
            // Neighbours before and after the segment, the end points standing in at the ends.
            int before = Math.max(0, i - 2);
            int after = Math.min(last, i + 4);
            float control1X = Math.min(points[i] + (points[i + 2] - points[before]) / 6, points[i + 2]);
            float control1Y = points[i + 1] + (points[i + 3] - points[before + 1]) / 6;
            float control2X = Math.max(points[i + 2] - (points[after] - points[i]) / 6, points[i]);
            float control2Y = points[i + 3] - (points[after + 1] - points[i + 1]) / 6;
            path.cubicTo(control1X, control1Y, control2X, control2Y, points[i + 2], points[i + 3]);
        }
        canvas.drawPath(path, paint);
    }
}
