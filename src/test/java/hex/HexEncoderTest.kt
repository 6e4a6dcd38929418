/*
 * Checks the hex helpers: encoding without a prefix, decoding with or without 0x in either case,
 * validation of hex text, and reading ABI-encoded strings and integers.
 */
package hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HexEncoderTest {

    @Test
    fun roundTripsWithPrefixAndOddLength() {
        assertEquals("00ff10", byteArrayOf(0, -1, 16).encodeHex())
        assertArrayEquals(byteArrayOf(0, -1, 16), "0x00FF10".decodeHex())
        // An odd digit count is padded on the left: 0x123 reads as 0x0123, giving the bytes 1 and
        // 35.
        assertArrayEquals(byteArrayOf(1, 35), "0x123".hexToBytes())
        assertEquals("0x0a", byteArrayOf(10).encodePrefixed())
        assertEquals(HexEncoder.normalize("0xABcd"), HexEncoder.normalize("abcd"))
    }

    @Test
    fun rejectsNonHex() {
        assertFalse(HexEncoder.isHex("0x12zz"))
        // A bare prefix with no digits is not hex.
        assertFalse(HexEncoder.isHex("0x"))
        assertTrue(HexEncoder.isHex("0xdeadBEEF"))
        assertEquals(IllegalArgumentException::class.java, runCatching { "0g".decodeHex() }.exceptionOrNull()?.javaClass)
    }

    @Test
    fun decodesContractStringsAndInts() {
        // An offset word of 0x20, a length word of 4, then the four data bytes padded on the right
        // to 32.
        val abiString = "0x" + "20".padStart(64, '0') + "4".padStart(64, '0') + "55534454".padEnd(64, '0')
        assertEquals("USDT", HexEncoder.decodeString(abiString))
        assertEquals("DAI", HexEncoder.decodeString("0x444149".padEnd(66, '0')))
        // The 32-byte word 0x12 is 18.
        assertEquals(18, HexEncoder.decodeInt("0x" + "12".padStart(64, '0')))
    }
}
