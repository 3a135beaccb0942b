/*
 * Stand-in for the chart library (com.github.mikephil.charting): PieEntry, the value and label of
 * one pie slice.
 */
package com.github.mikephil.charting.data;

/**
 * There is no getValue here; the library's PieEntry.getValue returns getY, which is all this stub
 * offers.
 */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(value);
        this.label = label;
    }

    /**
     * @return the label of this slice
     */
    public String getLabel() {
        return label;
    }
}
