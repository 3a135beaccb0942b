/*
 * Stand-in for the chart library (com.github.mikephil.charting): Highlight, the selected slice.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;

    /**
     * The library has no one-argument Highlight; its Highlight also keeps y and the data set
     * index.
     */
    public Highlight(float x) {
        this.x = x;
    }

    /**
     * @return the index of the selected slice
     */
    public float getX() {
        return x;
    }
}
