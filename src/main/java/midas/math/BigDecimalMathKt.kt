/*
 * Division rounded to 34 significant digits (DECIMAL128), so quotients like 1/3 give a rounded
 * result instead of throwing ArithmeticException.
 */
package midas.math

import java.math.BigDecimal
import java.math.MathContext

fun BigDecimal.divideDecimal(divisor: BigDecimal): BigDecimal = divide(divisor, MathContext.DECIMAL128)

fun Long.longToBigDecimal(): BigDecimal = BigDecimal.valueOf(this)
