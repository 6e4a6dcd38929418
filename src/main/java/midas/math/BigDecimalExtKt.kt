/*
 * Small BigDecimal helpers for shared constants, shifting by powers of ten and parsing from
 * strings, doubles and BigIntegers. Division uses divideDecimal from the companion math file.
 */
package midas.math

import java.math.BigDecimal
import java.math.BigInteger

//========== MATH ============ //

val BIG_DEC_ZERO = 0L.longToBigDecimal()

val BIG_DEC_ONE = 1L.longToBigDecimal()

val BIG_DEC_TEN = 10L.longToBigDecimal()

/**
 * Multiplies by 10^e for positive e and divides by 10^-e otherwise. For example, 123 with e = -2
 * becomes 123 / 100 = 1.23, and that path is rounded to 34 significant digits.
 */
fun BigDecimal.movePointByPowerOfTen(e: Int): BigDecimal {
    return if (e == 0) this
    else if (e > 0) {
        multiplyBy(BIG_DEC_TEN.pow(e))
    } else {
        divideDecimal(BIG_DEC_TEN.pow(-e))
    }
}

fun BigDecimal.multiplyBy(multiplicand: BigDecimal): BigDecimal = multiply(multiplicand)

/**
 * Goes through Double.toString, so 0.1 becomes exactly 0.1 rather than the long binary expansion
 * that BigDecimal(double) would give.
 */
fun fromDouble(d: Double): BigDecimal = BigDecimal(d.toString())

fun String.parseDecimal(): BigDecimal = BigDecimal(this)

fun BigInteger.fromBigInteger(): BigDecimal = BigDecimal(toString())

/**
 * Returns null, instead of throwing, for any input BigDecimal cannot parse.
 */
fun String.parseDecimalOrNull(): BigDecimal? = try {
    BigDecimal(this)
} catch (ex: Throwable) {
    null
}

//========== OTHERS ============ //

fun BigDecimal.stripToPlainString(): String = stripTrailingZeros().toPlainString()
