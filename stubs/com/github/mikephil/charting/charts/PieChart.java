// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: a pie chart as a plain view that keeps its data, its hole and centre text and its drawing options.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * No renderer is ever set for this chart, so onDraw draws nothing, unlike MPAndroidChart's
 * PieChart, which draws its slices, hole and centre text. Taps go through the base x matching,
 * comparing pixel x with entry x, not the slice angle under the touch that the library uses.
 */
public class PieChart extends Chart<PieData> {
    private boolean mUsePercentValues;
    private boolean mDrawEntryLabels = true;
    private boolean mDrawHole = true;
    private boolean mRotationEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private float mRotationAngle = 270f;
    private int mTransparentCircleColor;
    private int mTransparentCircleAlpha;
    private int mHoleColor;
    private int mEntryLabelColor;
    private float mEntryLabelTextSize;
    private CharSequence mCenterText = "";
    private float mCenterTextSize;
    private int mCenterTextColor;
    private Typeface mCenterTextTypeface;
    private final float[] mExtraOffsets = new float[4];

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }

    public boolean isUsePercentValuesEnabled() { return mUsePercentValues; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
    }

    public void setDrawEntryLabels(boolean enabled) { mDrawEntryLabels = enabled; }

    public void setDrawHoleEnabled(boolean enabled) { mDrawHole = enabled; }

    public void setTransparentCircleColor(int color) { mTransparentCircleColor = color; }

    public void setTransparentCircleAlpha(int alpha) { mTransparentCircleAlpha = alpha; }

    public float getHoleRadius() { return mHoleRadius; }

    public void setHoleRadius(float percent) { mHoleRadius = percent; }

    public float getTransparentCircleRadius() { return mTransparentCircleRadius; }

    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadius = percent; }

    public float getRotationAngle() { return mRotationAngle; }

    public void setRotationAngle(float angle) { mRotationAngle = angle; }

    public boolean isHighlightPerTapEnabled() { return mHighlightPerTapEnabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }

    public void setRotationEnabled(boolean enabled) { mRotationEnabled = enabled; }

    /** With nothing drawn here, an animation ends at once in its final state. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) { invalidate(); }

    /** Spinning ends at once at the final angle. */
    public void spin(int durationMillis, float fromAngle, float toAngle, Easing.EasingFunction easing) {
        mRotationAngle = toAngle;
        invalidate();
    }

    public void setEntryLabelColor(int color) { mEntryLabelColor = color; }

    public void setEntryLabelTextSize(float size) { mEntryLabelTextSize = size; }

    public void setCenterText(CharSequence text) { mCenterText = text == null ? "" : text; }

    public CharSequence getCenterText() { return mCenterText; }

    public void setCenterTextSize(float size) { mCenterTextSize = size; }

    public void setHoleColor(int color) { mHoleColor = color; }

    public void setCenterTextTypeface(Typeface typeface) { mCenterTextTypeface = typeface; }

    public void setCenterTextColor(int color) { mCenterTextColor = color; }

    /** Highlights the given values (null clears them) without telling the listener. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }
}
