package midas.math

import java.math.BigDecimal
import java.math.BigInteger

// The constants and conversions that callers name as functions.

fun getZero(): BigInteger = BIG_INT_ZERO

fun zero(): BigInteger = BIG_INT_ZERO

@get:JvmName("zeroValue")
val Zero: BigInteger = BIG_INT_ZERO

fun bigIntegerZero(): BigInteger = BIG_INT_ZERO

fun bigDecimalZero(): BigDecimal = BIG_DEC_ZERO

fun getDecimalZero(): BigDecimal = BIG_DEC_ZERO

fun getDecimalOne(): BigDecimal = BIG_DEC_ONE

fun getTen(): BigDecimal = BIG_DEC_TEN

/** Scales by 10^e: 1.5 with 2 gives 150.0. */
fun BigDecimal.exp(e: Int): BigDecimal = movePointByPowerOfTen(e)

fun String.hexToBigInteger(): BigInteger = parseHexOrZero()

/** The bytes as an unsigned big-endian number. */
fun ByteArray.toBigInteger(): BigInteger = fromUnsignedBytes()

fun getBigDecimalZero(): BigDecimal = BIG_DEC_ZERO

fun getBigIntegerZero(): BigInteger = BIG_INT_ZERO

// Plain-function forms of the extensions, as some callers write them.

@JvmName("parseDecimalOf")
fun parseDecimal(text: String): BigDecimal = text.parseDecimal()

@JvmName("multiplyByOf")
fun multiplyBy(value: BigDecimal, multiplicand: BigDecimal): BigDecimal = value.multiplyBy(multiplicand)

@JvmName("multiplyOf")
fun multiply(value: BigInteger, multiplicand: BigInteger): BigInteger = value.multiply(multiplicand)

@JvmName("longToBigIntegerOf")
fun longToBigInteger(value: Long): BigInteger = value.longToBigInteger()

@JvmName("parseHexOrZeroOf")
fun parseHexOrZero(hex: String): BigInteger = hex.parseHexOrZero()
