/*
 * Stand-in for the chart library (com.github.mikephil.charting): PieDataSet, the slices of a pie
 * chart with their colours and looks.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.Collections;
import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    /**
     * Stored but never read here; in the library it is the data set's label, returned by getLabel.
     */
    private final String label;
    private List<Integer> colors = Collections.singletonList(Color.rgb(140, 234, 255));
    private boolean drawIcons = true;
    private boolean drawValues = true;
    private float selectionShift = 18f;
    private MPPointF iconsOffset;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Sets whether entry icons are drawn (stored only, entries have no icons) */
    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    /** Sets whether the values are drawn on the slices */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Sets how far a selected slice sticks out, in dp */
    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    /** Sets the offset of entry icons (stored only) */
    public void setIconsOffset(MPPointF offset) {
        iconsOffset = offset;
    }

    /** Sets the slice colours, used in turn */
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public boolean isDrawValues() {
        return drawValues;
    }

    public float getSelectionShift() {
        return selectionShift;
    }
}
