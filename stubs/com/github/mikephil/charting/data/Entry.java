/*
 * Stand-in for the chart library (com.github.mikephil.charting): Entry, one value of a chart.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float value;

    /**
     * The library has no one-value Entry; its Entry(x, y) also keeps an x, which this stub lacks.
     */
    public Entry(float value) {
        this.value = value;
    }

    /**
     * @return the value of this entry
     */
    public float getY() {
        return value;
    }
}
