/*
 * Pins the BigDecimal helpers with worked values. formatWithUnit groups thousands and keeps fewer
 * decimals as amounts grow. safeDivide guards a zero divisor. formatDecimal and formatFloor cut to
 * a scale and trim trailing fraction zeros.
 */
package app.extensions

import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

class NumberFormatTest {

    @Test
    fun formatWithUnitTakesFewerDecimalsAsTheAmountGrows() {
        // 2500000.123 keeps one decimal and 12.345 keeps two. The suffix follows a space, while
        // the prefix sits flush.
        assertEquals("$2,500,000.1", BigDecimal("2500000.123").formatWithUnit(prefix = "$"))
        assertEquals("12.34 BTC", BigDecimal("12.345").formatWithUnit(suffix = "BTC"))
        assertEquals("12,345,678,901,234,567.8", BigDecimal("12345678901234567.8").formatWithUnit())
        assertEquals("0.05", BigDecimal("0.05").formatWithUnit())
        // 0.000000001 has no digit within the kept decimals, so it prints as "0".
        assertEquals("0", BigDecimal("0.000000001").formatWithUnit())
    }

    @Test
    fun safeDivideGivesZeroForAZeroDivisor() {
        assertEquals(BigDecimal.ZERO, BigDecimal.ONE.safeDivide(BigDecimal.ZERO))
        // A non-zero division keeps nine decimals: 1/3 gives 0.333333333.
        assertEquals(BigDecimal("0.333333333"), BigDecimal.ONE.safeDivide(BigDecimal(3)))
    }

    @Test
    fun formatDecimalTrimsOnlyFractionZeros() {
        assertEquals("2.5", BigDecimal("2.500").formatDecimal(3))
        assertEquals("100", BigDecimal("100").formatDecimal(0))
        // formatFloor rounds down, so 1.999 at two decimals gives 1.99, not 2.
        assertEquals("1.99", BigDecimal("1.999").formatFloor(2))
    }
}
