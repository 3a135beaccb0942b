/*
 * Stand-in for the chart library (com.github.mikephil.charting): PieData, the data set of a pie
 * chart with the style of its value texts.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.d.f;

public class o {

    private final p dataSet;
    private f formatter;
    private float valueTextSize = 13f;
    private int valueTextColor = Color.BLACK;

    public o(p dataSet) {
        this.dataSet = dataSet;
    }

    public void a(f formatter) {
        this.formatter = formatter;
    }

    /** Sets the value text size in dp */
    public void a(float size) {
        valueTextSize = size;
    }

    public void b(int color) {
        valueTextColor = color;
    }

    public p getDataSet() {
        return dataSet;
    }

    public String format(float value) {
        return formatter != null ? formatter.format(value) : String.valueOf(value);
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
