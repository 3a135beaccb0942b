/*
 * Stand-in for the chart library (com.github.mikephil.charting): PercentFormatter, which writes a
 * value as a percentage.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class PercentFormatter {

    private final DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.0");

    /**
     * The library names this getFormattedValue; the pattern and the " %" suffix are the same.
     */
    public String format(float value) {
        return decimalFormat.format(value) + " %";
    }
}
