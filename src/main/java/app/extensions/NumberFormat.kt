package app.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max

// Top-level numeric formatting/scale helpers (Realm-independent).
// These use BigDecimal / NumberFormat only.

fun BigDecimal.safeDivide(divisor: BigDecimal, scale: Int? = null) = runCatching {
    // Any ArithmeticException, such as a zero divisor, yields ZERO instead of throwing. Scale
    // defaults to 9 places, so 1/3 gives 0.333333333.
    divide(divisor, scale ?: 9, RoundingMode.HALF_EVEN)
}.getOrDefault(BigDecimal.ZERO)

fun formatFixed(number: Double, decimal: Int) = String.format("%.${decimal}f", number)

fun formatFixedTrimmed(number: Double, decimal: Int, trim: Boolean): String =
    String.format(Locale.US, "%.${decimal}f", number).run {
        // Trailing zeros and then a bare point are stripped only when a point exists: "2.500"
        // becomes "2.5", "3.000" becomes "3", "100" stays.
        if (trim && indexOf(".") >= 0) replace("0*$".toRegex(), "").replace("\\.$".toRegex(), "") else this
    }

fun BigDecimal.formatDecimal(decimal: Int, trim: Boolean = true, round: RoundingMode? = null): String =
    String.format(
        Locale.US,
        "%.${decimal}f",
        round?.let { setScale(decimal, it) } ?: this
    ).run {
        if (trim && indexOf(".") >= 0) replace("0*$".toRegex(), "").replace("\\.$".toRegex(), "") else this
    }

fun BigDecimal.formatFloor(decimal: Int, trim: Boolean = true) =
    formatDecimal(decimal, trim, RoundingMode.FLOOR)

fun BigDecimal.formatWithUnit(prefix: String = "", suffix: String = "", scale: Int? = null, group: Boolean = true,
    // Other names callers use: symbol, unit and to are the suffix (chain only when none is given);
    // formatPrefix the prefix; grouping is group; each of the rest, like scale, caps the decimals.
    symbol: String = "", unit: String = "", to: String = "", chain: String = "", formatPrefix: String = "", grouping: Boolean = true,
    maxDecimals: Int? = null, maxDecimal: Int? = null, maxDigit: Int? = null, maxFrac: Int? = null,
    decimals: Int? = null, decimal: Int? = null, decimalCount: Int? = null, fractionDigits: Int? = null,
    maximumFractionDigits: Int? = null, inflateFuLengthDecimal: Int? = null, priority: Int? = null): String {
    val amountOfDecimals =
        scale ?: maxDecimals ?: maxDecimal ?: maxDigit ?: maxFrac ?: decimals ?: decimal ?: decimalCount
        ?: fractionDigits ?: maximumFractionDigits ?: inflateFuLengthDecimal ?: priority ?: when {
            // Fewer decimals as magnitude grows: 2500000 gets 1, 12.345 gets 2, 0.05 gets 4. Zero,
            // negatives and tiny values get 0.
            this > BigDecimal(1000000.toString()) -> 1
            this > 1L.toBigDecimal() -> 2
            this > BigDecimal(0.0001.toString()) -> 4
            this > BigDecimal(0.000001.toString()) -> 6
            this > BigDecimal(0.00000001.toString()) -> 8
            else -> 0
        }
    val formatter = NumberFormat.getNumberInstance(Locale.US).apply {
        isGroupingUsed = group && grouping
        this.maximumFractionDigits = amountOfDecimals
        minimumFractionDigits = 0
        roundingMode = RoundingMode.HALF_EVEN
    }
    val unitText = (suffix + symbol + unit + to).ifEmpty { chain }
    val spacedUnit = if (unitText.isNotEmpty() && !unitText.startsWith(" ")) " $unitText" else unitText
    // The value is formatted directly as a decimal, so all of its digits are kept.
    return "$prefix$formatPrefix${formatter.format(this)}$spacedUnit"
}

/**
 * The same as amount.formatWithUnit(prefix, symbol = symbol, maxFrac = maxFrac).
 */
fun formatWithUnit(amount: BigDecimal, prefix: String = "", symbol: String = "", maxFrac: Int? = null) =
    amount.formatWithUnit(prefix, symbol = symbol, maxFrac = maxFrac)

fun BigDecimal.isNonZero() = compareTo(BigDecimal.ZERO) != 0

fun BigDecimal.isZero() = compareTo(BigDecimal.ZERO) == 0

/**
 * Example: 1.500 gives 1. 1200 strips to a negative scale, which is clamped to 0.
 */
val BigDecimal.decimalPlaces: Int get() = max(stripTrailingZeros().scale(), 0)
