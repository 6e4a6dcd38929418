// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the legend of a chart.
package com.github.mikephil.charting.components;

/**
 * Nothing draws or lays out the legend here; its settings are only stored, whereas
 * MPAndroidChart's legend renderer arranges the legend from them.
 */
public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendForm mForm = LegendForm.SQUARE;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mWordWrapEnabled;
    private boolean mDrawInside;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace;
    private float mYOffset = 3f;

    public LegendForm getForm() { return mForm; }

    public void setForm(LegendForm form) { mForm = form; }

    public LegendHorizontalAlignment getHorizontalAlignment() { return mHorizontalAlignment; }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) { mHorizontalAlignment = value; }

    public LegendVerticalAlignment getVerticalAlignment() { return mVerticalAlignment; }

    public void setVerticalAlignment(LegendVerticalAlignment value) { mVerticalAlignment = value; }

    public LegendOrientation getOrientation() { return mOrientation; }

    public void setOrientation(LegendOrientation value) { mOrientation = value; }

    public void setWordWrapEnabled(boolean enabled) { mWordWrapEnabled = enabled; }

    public void setDrawInside(boolean value) { mDrawInside = value; }

    public void setXEntrySpace(float space) { mXEntrySpace = space; }

    public void setYEntrySpace(float space) { mYEntrySpace = space; }

    public void setYOffset(float offset) { mYOffset = offset; }
}
