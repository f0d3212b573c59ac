/*
 * Replacement for the charting library's chart view (the library is served by no registry here):
 * a view that draws its chart over its whole area.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint();

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    public AbstractChart getChart() {
        return chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    public void repaint() {
        postInvalidate();
    }
}
