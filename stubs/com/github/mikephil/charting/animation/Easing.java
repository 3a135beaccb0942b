/*
 * Stand-in for the chart library (com.github.mikephil.charting): Easing, the easing curves of chart
 * animations.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    /**
     * Easing curves, usable as the interpolator of an animation
     */
    public enum EasingOption implements TimeInterpolator {
        /**
         * Only one curve here, where the library offers many.
         */
        EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
        }
    }
}
