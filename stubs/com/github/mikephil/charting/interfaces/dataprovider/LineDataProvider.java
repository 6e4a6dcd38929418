// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: what a line renderer reads from its chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

public interface LineDataProvider {
    LineData getLineData();
}
