// Stands in for MPAndroidChart (com.github.mikephil.charting), which is not on Maven Central: the legend of a chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
