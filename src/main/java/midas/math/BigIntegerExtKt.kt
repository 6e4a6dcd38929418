/*
 * BigInteger constants and parsing helpers. Hex input is strip-prefixed through HexEncoder and
 * parsed leniently, while decimal input has a throwing and a nullable variant.
 */
package midas.math

import hex.HexEncoder
import java.math.BigInteger

val BIG_INT_ZERO = 0L.longToBigInteger()

val BIG_INT_ONE = 1L.longToBigInteger()

val BIG_INT_TWO = 2L.longToBigInteger()

private val BIG_INT_THREE = 3L.longToBigInteger()

val BIG_INT_TEN = 10L.longToBigInteger()

/**
 * Any hex text that fails to parse after the prefix is stripped yields zero, so callers cannot
 * tell bad input from a real 0.
 */
fun String.parseHexOrZero(): BigInteger {
    val h = HexEncoder.stripPrefix(this)
    return try {
        BigInteger(h, 16)
    } catch (ex: Exception) {
        BIG_INT_ZERO
    }
}

fun BigInteger.subtract(subtrahend: BigInteger): BigInteger = subtract(subtrahend)

fun BigInteger.add(value: BigInteger): BigInteger = add(value)

fun BigInteger.multiply(multiplicand: BigInteger): BigInteger = multiply(multiplicand)

fun fromInt(i: Int): BigInteger = i.toLong().longToBigInteger()

fun String.parseBigInteger(): BigInteger = BigInteger(this, 10)

/**
 * Same base-10 parse as parseBigInteger, but null replaces the exception.
 */
fun String.parseBigIntegerOrNull(): BigInteger? = try {
    BigInteger(this, 10)
} catch (ex: Throwable) {
    null
}
