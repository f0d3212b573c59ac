/*
 * Replacement for the charting library's series style (the library is served by no registry
 * here): colour, line width and how the points are marked.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color;
    private boolean fillPoints;
    private float pointStrokeWidth = 1;
    private float lineWidth = 1;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Points are drawn as circles, the one style there is.
     */
    public void setPointStyle(PointStyle pointStyle) {
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        this.pointStrokeWidth = pointStrokeWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * No legend is drawn by this replacement.
     */
    public void setShowLegendItem(boolean showLegendItem) {
    }
}
