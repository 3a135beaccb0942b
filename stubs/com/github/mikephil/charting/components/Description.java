/*
 * Stand-in for the chart library (com.github.mikephil.charting): Description, the chart's
 * description label. The stand-in draws no description; it only keeps the on/off switch.
 */
package com.github.mikephil.charting.components;

/**
 * Keeps only the switch; the library's Description also holds text, font and position, and offers
 * isEnabled.
 */
public class Description {

    private boolean enabled = true;

    /**
     * Turns the description on or off
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
