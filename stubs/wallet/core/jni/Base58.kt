// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: Base58 (Bitcoin alphabet).
package wallet.core.jni

import java.math.BigInteger

object Base58 {
    internal const val BITCOIN_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** As in wallet-core: Base58Check, the data followed by the first 4 bytes of its double SHA-256. */
    @JvmStatic
    fun encode(data: ByteArray): String = encodeNoCheck(data + checksum(data))

    internal fun checksum(data: ByteArray): ByteArray = Hash.sha256(Hash.sha256(data)).copyOfRange(0, 4)

    internal fun encodeNoCheck(data: ByteArray, alphabet: String = BITCOIN_ALPHABET): String {
        var value = BigInteger(1, data)
        val sb = StringBuilder()
        val base = BigInteger.valueOf(58)
        while (value.signum() > 0) {
            val qr = value.divideAndRemainder(base)
            sb.append(alphabet[qr[1].toInt()])
            value = qr[0]
        }
        for (b in data) {
            if (b.toInt() != 0) break
            sb.append(alphabet[0])
        }
        return sb.reverse().toString()
    }

    /** Null when the text holds a character outside the alphabet. */
    internal fun decodeNoCheck(text: String, alphabet: String = BITCOIN_ALPHABET): ByteArray? {
        if (text.isEmpty()) return null
        var value = BigInteger.ZERO
        val base = BigInteger.valueOf(58)
        for (c in text) {
            val digit = alphabet.indexOf(c)
            if (digit < 0) return null
            value = value.multiply(base).add(BigInteger.valueOf(digit.toLong()))
        }
        var bytes = value.toByteArray()
        if (bytes.size > 1 && bytes[0].toInt() == 0) bytes = bytes.copyOfRange(1, bytes.size)
        if (value.signum() == 0) bytes = ByteArray(0)
        val zeros = text.takeWhile { it == alphabet[0] }.length
        return ByteArray(zeros) + bytes
    }

    /** Base58Check decode: null when the text is not Base58 or the checksum does not match. */
    internal fun decodeCheck(text: String, alphabet: String = BITCOIN_ALPHABET): ByteArray? {
        val raw = decodeNoCheck(text, alphabet) ?: return null
        if (raw.size < 5) return null
        val payload = raw.copyOfRange(0, raw.size - 4)
        return if (checksum(payload).contentEquals(raw.copyOfRange(raw.size - 4, raw.size))) payload else null
    }
}
