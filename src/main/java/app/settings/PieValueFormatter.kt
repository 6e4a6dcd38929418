package app.settings

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

/**
 * Formats a pie slice's value: with the chart in percent mode as a percentage, two decimals
 * ("12.50 %"), otherwise as the plain number.
 */
class PieValueFormatter(private val chart: PieChart) : ValueFormatter() {
    private val format = DecimalFormat("###,###,##0.00")

    override fun getFormattedValue(value: Float): String =
        if (chart.isUsePercentValuesEnabled) format.format(value) + " %" else format.format(value)
}
