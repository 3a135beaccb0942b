/*
 * Stand-in for the chart library (com.github.mikephil.charting): Highlight, the selected slice.
 */
package com.github.mikephil.charting.e;

public class d {

    private final float x;

    public d(float x) {
        this.x = x;
    }

    /**
     * @return the index of the selected slice
     */
    public float a() {
        return x;
    }
}
