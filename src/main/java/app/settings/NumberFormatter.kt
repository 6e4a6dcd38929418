/*
 * Formats numbers in US style with no grouping, using at most the given number of fraction digits.
 */
package app.settings

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow

object NumberFormatter {

    fun formatNumber(number: Number, digits: Int): String {
        val format = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        val symbols: DecimalFormatSymbols = format.decimalFormatSymbols
        format.decimalFormatSymbols = symbols
        // DecimalFormat rounds half-even by default, so 1.23456 with 3 digits gives "1.235".
        format.maximumFractionDigits = digits
        format.isGroupingUsed = false
        // This is the smallest step the given digits can show; with digits 2 it is 0.01. Any value
        // below it, negative ones included, prints as "0", so 0.004 gives "0".
        val minimumAllowed = 1 / 10.0.pow(digits.toDouble())
        return if (number.toDouble() < minimumAllowed) "0" else format.format(number)
    }

}
