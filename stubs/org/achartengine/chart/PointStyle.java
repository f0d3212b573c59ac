/*
 * Replacement for the charting library's point marks (the library is served by no registry
 * here): the marks this app uses.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
