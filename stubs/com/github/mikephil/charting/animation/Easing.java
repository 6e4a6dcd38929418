// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the easing functions an animation may follow.
package com.github.mikephil.charting.animation;

public class Easing {
    public interface EasingFunction {
        float getInterpolation(float input);
    }

    public static final EasingFunction EaseInOutQuad = input -> {
        float t = input * 2f;
        return t < 1f ? 0.5f * t * t : -0.5f * ((t - 1f) * (t - 3f) - 1f);
    };
}
