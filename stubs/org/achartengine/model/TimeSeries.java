/*
 * Replacement for the charting library's time series (the library is served by no registry
 * here): a list of (time in milliseconds, value) points kept in time order.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    private final List<double[]> points = new ArrayList<>();

    /**
     * No legend is drawn by this replacement, so the title is not kept.
     */
    public TimeSeries(String title) {
    }

    public void add(Date x, double y) {
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > x.getTime()) {
            i--;
        }
        points.add(i, new double[]{x.getTime(), y});
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
