package hex

import java.math.BigInteger

/**
 * The app's one hex codec: lowercase digits, an optional "0x" prefix on input.
 */
object HexEncoder {
    private const val DIGITS = "0123456789abcdef"

    fun encode(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            out.append(DIGITS[(b.toInt() shr 4) and 0xf]).append(DIGITS[b.toInt() and 0xf])
        }
        return out.toString()
    }

    /** Odd-length input reads as if it had a leading zero; a non-hex digit throws. */
    fun decode(hex: String): ByteArray {
        val digits = padToEvenLength(stripPrefix(hex))
        return ByteArray(digits.length / 2) { i ->
            ((digitValue(digits[2 * i]) shl 4) or digitValue(digits[2 * i + 1])).toByte()
        }
    }

    fun stripPrefix(hex: String): String =
        if (hex.startsWith("0x") || hex.startsWith("0X")) hex.substring(2) else hex

    fun padToEvenLength(hex: String): String = if (hex.length % 2 == 0) hex else "0$hex"

    /** Without prefix and in lowercase, so two spellings of one value compare equal. */
    fun normalize(hex: String): String = stripPrefix(hex).lowercase()

    fun normalizeHex(hex: String): String = normalize(hex)

    fun toHexString(bytes: ByteArray): String = "0x" + encode(bytes)

    fun isHex(text: String): Boolean {
        val digits = stripPrefix(text)
        return digits.isNotEmpty() && digits.all { Character.digit(it, 16) >= 0 }
    }

    fun digitValue(c: Char): Int {
        val value = Character.digit(c, 16)
        require(value >= 0) { "Not a hex digit: $c" }
        return value
    }

    /**
     * An ABI-encoded string (offset, length, data), or a bytes32 string padded with zeros, as
     * contracts return for name() and symbol().
     */
    fun decodeString(hex: String): String {
        val bytes = decode(hex)
        if (bytes.size >= 64) {
            val offset = BigInteger(1, bytes.copyOfRange(0, 32)).toInt()
            if (offset + 32 <= bytes.size) {
                val length = BigInteger(1, bytes.copyOfRange(offset, offset + 32)).toInt()
                if (length >= 0 && offset + 32 + length <= bytes.size) {
                    return String(bytes.copyOfRange(offset + 32, offset + 32 + length), Charsets.UTF_8)
                }
            }
        }
        return String(bytes, Charsets.UTF_8).trimEnd('\u0000')
    }

    fun decodeInt(hex: String): Int = BigInteger(1, decode(hex)).toInt()
}

fun ByteArray.encodeHex(): String = HexEncoder.encode(this)

@JvmName("encodeHexOf")
fun encodeHex(bytes: ByteArray): String = HexEncoder.encode(bytes)

fun String.decodeHex(): ByteArray = HexEncoder.decode(this)

@JvmName("decodeHexOf")
fun decodeHex(hex: String): ByteArray = HexEncoder.decode(hex)

fun String.decodeBytes(): ByteArray = HexEncoder.decode(this)

fun String.hexToByteArray(): ByteArray = HexEncoder.decode(this)

fun String.hexToBytes(): ByteArray = HexEncoder.decode(this)

@JvmName("hexToBytesOf")
fun hexToBytes(hex: String): ByteArray = HexEncoder.decode(hex)

fun ByteArray.toHex(): String = HexEncoder.encode(this)

@JvmName("toHexOfList")
fun List<Byte>.toHex(): String = HexEncoder.encode(toByteArray())

@JvmName("toHexOf")
fun toHex(bytes: ByteArray): String = HexEncoder.encode(bytes)

@JvmName("bytesToHexOfList")
fun List<Byte>.bytesToHex(): String = HexEncoder.encode(toByteArray())

fun ByteArray.encodePrefixed(): String = HexEncoder.toHexString(this)

fun toHexSignature(signature: ByteArray): String = HexEncoder.encode(signature)

/** Big-endian two's complement, as BigInteger writes it: 1 gives [1], 256 gives [1, 0]. */
fun Int.toByteArray(): ByteArray = BigInteger.valueOf(toLong()).toByteArray()
