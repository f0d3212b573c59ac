/*
 * Replacement for the charting library's chart style (the library is served by no registry
 * here): the X range, margins, colours, labels and grid of one chart and its series styles.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each chart setting in a field with a fixed default and returns it unchanged through its
 * getter; series styles are held in the order they were added and fetched by that position, and
 * getMargins hands back the same array that setMargins stored.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float pointSize = 3;
    /** Top, left, bottom and right, in pixels. */
    private int[] margins = {20, 30, 10, 20};
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private int xLabels = 5;
    private int yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding;
    private float yLabelsVerticalPadding;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private boolean showGrid;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int marginsColor = Color.TRANSPARENT;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String xTitle) {
        this.xTitle = xTitle;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setYTitle(String yTitle) {
        this.yTitle = yTitle;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float chartTitleTextSize) {
        this.chartTitleTextSize = chartTitleTextSize;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    /**
     * No legend is drawn by this replacement.
     */
    public void setLegendTextSize(float legendTextSize) {
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align xLabelsAlign) {
        this.xLabelsAlign = xLabelsAlign;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsPadding(float yLabelsPadding) {
        this.yLabelsPadding = yLabelsPadding;
    }

    public float getYLabelsVerticalPadding() {
        return yLabelsVerticalPadding;
    }

    public void setYLabelsVerticalPadding(float yLabelsVerticalPadding) {
        this.yLabelsVerticalPadding = yLabelsVerticalPadding;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int axesColor) {
        this.axesColor = axesColor;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int xLabelsColor) {
        this.xLabelsColor = xLabelsColor;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    /**
     * One Y axis only, so the scale index is not used.
     */
    public void setYLabelsColor(int scale, int yLabelsColor) {
        this.yLabelsColor = yLabelsColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }
}
