// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the animator a chart hands to its renderer; it only keeps the phases.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() { return mPhaseX; }

    public float getPhaseY() { return mPhaseY; }

    /** With nothing drawn here, an animation just ends at once in its final state. */
    public void animateX(int durationMillis) { mPhaseX = 1f; }
}
