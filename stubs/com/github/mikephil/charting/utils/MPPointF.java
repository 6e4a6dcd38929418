// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: a plain float point.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {}

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
