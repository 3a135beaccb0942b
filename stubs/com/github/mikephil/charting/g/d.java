/*
 * Stand-in for the chart library (com.github.mikephil.charting): OnChartValueSelectedListener,
 * told when a slice is selected or the selection is cleared.
 */
package com.github.mikephil.charting.g;

import com.github.mikephil.charting.data.Entry;

public interface d {

    void a(Entry e, com.github.mikephil.charting.e.d h);

    void a_();
}
