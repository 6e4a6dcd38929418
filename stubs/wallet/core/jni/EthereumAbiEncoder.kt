// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: Ethereum ABI call encoding and output decoding.
package wallet.core.jni

import java.math.BigInteger

/**
 * Encodes a call as the first 4 bytes of the keccak-256 hash of the signature, followed by the
 * arguments in head/tail layout, and fills the output params from return data, returning false on
 * any failure. Unlike wallet-core, which also handles fixed-size arrays, tuples and fixed-length
 * bytes types, this stub knows only bool, address, integer words, string, bytes and dynamic
 * arrays. It encodes and decodes any other type as a plain 32-byte integer word.
 */
object EthereumAbiEncoder {
    private val TWO_256: BigInteger = BigInteger.ONE.shiftLeft(256)

    /** 4-byte selector (keccak256 of the signature) followed by the ABI-encoded input parameters. */
    @JvmStatic
    fun encode(function: EthereumAbiFunction): ByteArray {
        val selector = Hash.keccak256(function.signature().toByteArray(Charsets.UTF_8)).copyOfRange(0, 4)
        return selector + encodeTuple(function.inputs.map { it.type to it.value })
    }

    /**
     * Reads the output parameters' values from [encoded] (the return data, no selector). False
     * when the data is too short or malformed for the declared types.
     */
    @JvmStatic
    fun decodeOutput(function: EthereumAbiFunction, encoded: ByteArray): Boolean {
        return try {
            var head = 0
            for (p in function.outputs) {
                p.value = if (isDynamic(p.type)) {
                    decodeDynamic(p.type, encoded, readWord(encoded, head).toInt())
                } else {
                    decodeStatic(p.type, encoded, head)
                }
                head += 32
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun word(v: BigInteger): ByteArray {
        val n = if (v.signum() < 0) v.add(TWO_256) else v
        val raw = n.toByteArray()
        val out = ByteArray(32)
        val len = minOf(raw.size, 32)
        System.arraycopy(raw, raw.size - len, out, 32 - len, len)
        return out
    }

    private fun isDynamic(type: String) = type == "string" || type == "bytes" || type.endsWith("[]")

    private fun encodeStatic(type: String, value: Any?): ByteArray = when (type) {
        "bool" -> word(if (value == true) BigInteger.ONE else BigInteger.ZERO)
        "address" -> {
            val b = value as ByteArray
            ByteArray(32 - minOf(b.size, 32)) + b.copyOfRange(maxOf(0, b.size - 32), b.size)
        }
        else -> word(value as BigInteger)
    }

    private fun padded(b: ByteArray): ByteArray = b + ByteArray((32 - b.size % 32) % 32)

    private fun encodeDynamic(type: String, value: Any?): ByteArray = when (type) {
        "string" -> (value as String).toByteArray(Charsets.UTF_8).let { word(BigInteger.valueOf(it.size.toLong())) + padded(it) }
        "bytes" -> (value as ByteArray).let { word(BigInteger.valueOf(it.size.toLong())) + padded(it) }
        else -> {
            val list = value as List<*>
            val elementType = type.removeSuffix("[]")
            word(BigInteger.valueOf(list.size.toLong())) + encodeTuple(list.map { elementType to it })
        }
    }

    private fun encodeTuple(items: List<Pair<String, Any?>>): ByteArray {
        var head = ByteArray(0)
        var tail = ByteArray(0)
        val headSize = 32 * items.size
        for ((type, value) in items) {
            if (isDynamic(type)) {
                head += word(BigInteger.valueOf((headSize + tail.size).toLong()))
                tail += encodeDynamic(type, value)
            } else {
                head += encodeStatic(type, value)
            }
        }
        return head + tail
    }

    private fun readWord(data: ByteArray, offset: Int): BigInteger {
        require(offset >= 0 && offset + 32 <= data.size) { "ABI data too short" }
        return BigInteger(1, data.copyOfRange(offset, offset + 32))
    }

    private fun decodeStatic(type: String, data: ByteArray, offset: Int): Any {
        val w = readWord(data, offset)
        return when {
            type == "bool" -> w.signum() != 0
            type == "address" -> data.copyOfRange(offset + 12, offset + 32)
            type.startsWith("int") -> {
                val bits = type.removePrefix("int").toIntOrNull() ?: 256
                w.mod(BigInteger.ONE.shiftLeft(bits)).let { if (it.testBit(bits - 1)) it.subtract(BigInteger.ONE.shiftLeft(bits)) else it }
            }
            else -> w
        }
    }

    private fun decodeDynamic(type: String, data: ByteArray, offset: Int): Any {
        val length = readWord(data, offset).toInt()
        val start = offset + 32
        return when (type) {
            "string", "bytes" -> {
                require(length >= 0 && start + length <= data.size) { "ABI data too short" }
                val bytes = data.copyOfRange(start, start + length)
                if (type == "string") String(bytes, Charsets.UTF_8) else bytes
            }
            else -> {
                val elementType = type.removeSuffix("[]")
                MutableList(length) { i ->
                    if (isDynamic(elementType)) decodeDynamic(elementType, data, start + readWord(data, start + 32 * i).toInt())
                    else decodeStatic(elementType, data, start + 32 * i)
                }
            }
        }
    }
}
