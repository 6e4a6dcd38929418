// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the data of a pie chart (one data set) with its value text options.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class PieData extends ChartData<PieDataSet> {
    private ValueFormatter mValueFormatter;
    private float mValueTextSize = 10f;
    private Typeface mValueTypeface;

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }

    public PieDataSet getDataSet() { return getDataSetByIndex(0); }

    public void setValueFormatter(ValueFormatter formatter) { mValueFormatter = formatter; }

    public ValueFormatter getValueFormatter() { return mValueFormatter; }

    public void setValueTextSize(float size) { mValueTextSize = size; }

    public void setValueTypeface(Typeface typeface) { mValueTypeface = typeface; }

    public void setDrawValues(boolean enabled) {
        for (PieDataSet set : mDataSets) set.setDrawValues(enabled);
    }
}
