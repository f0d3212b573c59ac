/*
 * Replacement for the charting library's XY chart base (the library is served by no registry
 * here): draws the background, grid, axis labels and titles, then each series over the
 * renderer's X range, leaving the line between the points to the subclass.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class XYChart extends AbstractChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;
    /** SimpleDateFormat pattern of the X labels; they show plain numbers without one. */
    private String dateFormat;

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void setDateFormat(String format) {
        dateFormat = format;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /**
     * Draws the line through one series' points, given as x0, y0, x1, y1... in pixels.
     */
    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer seriesRenderer);

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = renderer.getMargins();
        Rect plot = new Rect(x + margins[1], y + margins[0], x + width - margins[3], y + height - margins[2]);
        paint.setAntiAlias(true);
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        double[] range = dataRange();
        double minX = Double.isNaN(renderer.getXAxisMin()) ? range[0] : renderer.getXAxisMin();
        double maxX = Double.isNaN(renderer.getXAxisMax()) ? range[1] : renderer.getXAxisMax();
        // The Y range is always taken from the data and padded by a tenth on each side; the
        // renderer's Y axis limits, which the charting library honours when set, are not read in
        // this stub.
        double minY = range[2];
        double maxY = range[3];
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        double padY = maxY > minY ? (maxY - minY) / 10 : 1;
        minY -= padY;
        maxY += padY;

        drawAxes(canvas, paint, plot, minX, maxX, minY, maxY);

        canvas.save();
        canvas.clipRect(plot);
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            if (series.getItemCount() == 0) {
                continue;
            }
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            float[] points = new float[series.getItemCount() * 2];
            for (int i = 0; i < series.getItemCount(); i++) {
                points[2 * i] = (float) (plot.left + (series.getX(i) - minX) / (maxX - minX) * plot.width());
                points[2 * i + 1] = (float) (plot.bottom - (series.getY(i) - minY) / (maxY - minY) * plot.height());
            }
            paint.setColor(seriesRenderer.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            drawSeries(canvas, paint, points, seriesRenderer);
            if (renderer.getPointSize() > 0) {
                paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
                for (int i = 0; i < points.length; i += 2) {
                    canvas.drawCircle(points[i], points[i + 1], renderer.getPointSize(), paint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Smallest and largest X and Y over all series: {minX, maxX, minY, maxY}.
     */
    private double[] dataRange() {
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                range[0] = Math.min(range[0], series.getX(i));
                range[1] = Math.max(range[1], series.getX(i));
                range[2] = Math.min(range[2], series.getY(i));
                range[3] = Math.max(range[3], series.getY(i));
            }
        }
        if (range[0] > range[1]) {
            return new double[]{0, 1, 0, 1};
        }
        return range;
    }

    private void drawAxes(Canvas canvas, Paint paint, Rect plot, double minX, double maxX, double minY, double maxY) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(renderer.getLabelsTextSize());

        int yLabels = Math.max(1, renderer.getYLabels());
        NumberFormat number = NumberFormat.getNumberInstance();
        number.setMaximumFractionDigits((maxY - minY) / yLabels >= 1 ? 0 : 2);
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (int i = 0; i <= yLabels; i++) {
            float lineY = plot.bottom - (float) i / yLabels * plot.height();
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(plot.left, lineY, plot.right, lineY, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            double value = minY + (maxY - minY) * i / yLabels;
            canvas.drawText(number.format(value), plot.left - renderer.getYLabelsPadding(),
                    lineY - renderer.getYLabelsVerticalPadding(), paint);
        }

        int xLabels = Math.max(1, renderer.getXLabels());
        paint.setTextAlign(renderer.getXLabelsAlign());
        // With no pattern, this stub labels X with plain numbers, while the charting library's
        // time chart picks a date or time format from the span shown.
        SimpleDateFormat format = dateFormat == null || dateFormat.isEmpty() ? null : new SimpleDateFormat(dateFormat);
        for (int i = 0; i <= xLabels; i++) {
            float lineX = plot.left + (float) i / xLabels * plot.width();
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(lineX, plot.top, lineX, plot.bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            double value = minX + (maxX - minX) * i / xLabels;
            String label = format == null ? number.format(value) : format.format(new Date((long) value));
            canvas.drawText(label, lineX, plot.bottom + renderer.getLabelsTextSize() * 1.2f, paint);
        }

        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        if (renderer.getChartTitle() != null && !renderer.getChartTitle().isEmpty()) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(renderer.getChartTitle(), plot.centerX(), plot.top - renderer.getChartTitleTextSize() / 2, paint);
        }
        paint.setTextSize(renderer.getAxisTitleTextSize());
        if (!renderer.getXTitle().isEmpty()) {
            canvas.drawText(renderer.getXTitle(), plot.centerX(), plot.bottom + renderer.getLabelsTextSize() * 2.4f, paint);
        }
        if (!renderer.getYTitle().isEmpty()) {
            canvas.save();
            canvas.rotate(-90, plot.left / 3f, plot.centerY());
            canvas.drawText(renderer.getYTitle(), plot.left / 3f, plot.centerY(), paint);
            canvas.restore();
        }
    }
}
