// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the chart's drawing area, kept as the view's size.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    protected final RectF mContentRect = new RectF();

    public void setChartDimens(float width, float height) { mContentRect.set(0f, 0f, width, height); }

    public RectF getContentRect() { return mContentRect; }

    public float getChartWidth() { return mContentRect.width(); }

    public float getChartHeight() { return mContentRect.height(); }
}
