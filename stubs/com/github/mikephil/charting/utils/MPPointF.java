/*
 * Stand-in for the chart library (com.github.mikephil.charting): its float point class (x, y).
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    /**
     * Final here; the library's x and y can be reassigned, and its points are pooled through
     * getInstance and recycleInstance.
     */
    public final float x;
    public final float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
