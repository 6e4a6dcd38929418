/*
 * Checks that AesCipher output decrypts with the same key and IV. It also checks that isValidEmail
 * rejects a string without an at sign, one with doubled dashes and the empty string.
 */
package app.fio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FioRulesTest {

    @Test
    fun cipherRoundTripsWithTheSameKeyAndIv() {
        val key = ByteArray(40) { it.toByte() }
        val iv = ByteArray(16) { 7 }
        val encrypted = AesCipher(key, iv).encryptString("memo text")
        // A key longer than 32 bytes is cut to its first 32.
        assertEquals("memo text", AesCipher(key.copyOf(32), iv).decryptToString(encrypted))
        // encryptString and encrypt on the UTF-8 bytes give identical ciphertext, so the fixed IV
        // makes encryption repeatable.
        assertArrayEquals(encrypted, AesCipher(key, iv).encrypt("memo text".toByteArray()))
    }

    @Test
    fun emailNeedsOneAtBetweenAlphanumericParts() {
        assertTrue("alice@wallet".isValidEmail())
        assertFalse("alice".isValidEmail())
        assertFalse("a--b@wallet".isValidEmail())
        assertFalse("".isValidEmail())
    }
}
