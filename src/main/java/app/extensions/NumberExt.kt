package app.extensions

import java.math.BigDecimal

/**
 * Divides at [scale] places (9 when null), rounding HALF_EVEN, so 1.div(4) gives 0.25 where the
 * stdlib operator keeps the receiver's scale. A zero divisor gives ZERO. Not an operator: `/`
 * keeps its stdlib meaning.
 */
fun BigDecimal.div(divisor: BigDecimal, scale: Int? = null): BigDecimal = safeDivide(divisor, scale)

/**
 * Formats with grouping and [symbol] (or [chain] when there is no symbol) as the unit, with at
 * most [decimal] decimals; without [decimal] the count follows the magnitude, as in formatWithUnit.
 */
fun BigDecimal.formatAmount(chain: String = "", decimal: Int? = null, symbol: String = ""): String =
    formatWithUnit(suffix = symbol.ifEmpty { chain }, scale = decimal)

/** Null, empty or unparsable text gives zero. */
fun String?.toBigDecimalOrZero(): BigDecimal = this?.toBigDecimalOrNull() ?: BigDecimal.ZERO

@JvmName("toBigDecimalOrZeroOf")
fun toBigDecimalOrZero(value: String?): BigDecimal = value.toBigDecimalOrZero()
