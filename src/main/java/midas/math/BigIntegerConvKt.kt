/*
 * Converts a Long to a BigInteger; the BigInteger constants are built on it.
 */
package midas.math

import java.math.BigInteger

fun Long.longToBigInteger(): BigInteger = BigInteger.valueOf(this)
