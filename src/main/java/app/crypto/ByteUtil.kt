/*
 * Returns the very array passed in, with no copy and no change.
 */
package app.crypto

class ByteUtil {
    companion object {
        @JvmStatic
        fun identity(bytes: ByteArray): ByteArray = bytes
    }
}
