/*
 * Replacement for the charting library's dataset (the library is served by no registry here):
 * the series one chart draws, in order.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<>();

    public void addSeries(TimeSeries timeSeries) {
        series.add(timeSeries);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public TimeSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
