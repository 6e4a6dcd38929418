/*
 * Checks the BigDecimal helpers. The +2 move is checked with equals, so scale counts (150.0); the
 * -2 move is compared by value only. One divided by three gives 34 digits, unreadable text parses
 * to null, stripping prints plain "1200", and fromDouble(0.1) gives exactly 0.1.
 */
package midas.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.math.BigDecimal

class BigDecimalExtTest {

    @Test
    fun movesThePointBothWays() {
        assertEquals(BigDecimal("150.0"), BigDecimal("1.5").movePointByPowerOfTen(2))
        assertEquals(0, BigDecimal("0.015").compareTo(BigDecimal("1.5").movePointByPowerOfTen(-2)))
        assertEquals("0.3333333333333333333333333333333333", BigDecimal.ONE.divideDecimal(BigDecimal(3)).toPlainString())
    }

    @Test
    fun parsesAndStrips() {
        assertNull("abc".parseDecimalOrNull())
        assertEquals("1200", BigDecimal("1200.000").stripToPlainString())
        assertEquals(BigDecimal("0.1"), fromDouble(0.1))
    }
}
