/*
 * Hashes UTF-8 text with SHA-256 and returns the 32-byte digest as 64 uppercase hex characters.
 */
package app.fio

import java.security.MessageDigest

object Sha256Hasher {
    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        val chars = "0123456789ABCDEFabcdef"
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            val v = b.toInt() and 0xFF
            // The high nibble comes first, so byte 0xA5 gives v=165, which yields index 10 'A' and
            // then index 5 '5'.
            sb.append(chars[v ushr 4])
            sb.append(chars[v and 0x0F])
        }
        return sb.toString()
    }
}
