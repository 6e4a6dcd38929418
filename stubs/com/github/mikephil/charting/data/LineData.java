// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the line data sets of a LineChart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
