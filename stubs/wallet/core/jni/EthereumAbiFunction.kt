// Stand-in for the wallet-core JNI library (wallet.core.jni), written for this project: an Ethereum ABI function's parameters.
package wallet.core.jni

import java.math.BigInteger

/**
 * Input parameters give the call's signature and encoded arguments; output parameters give the
 * types that [EthereumAbiEncoder.decodeOutput] reads, and hold the decoded values afterwards.
 */
class EthereumAbiFunction(private val name: String) {
    /** One parameter: its ABI type and its value (BigInteger, ByteArray, String, Boolean or a list). */
    internal class Param(var type: String, var value: Any?)

    internal val inputs = mutableListOf<Param>()
    internal val outputs = mutableListOf<Param>()

    private fun add(type: String, value: Any?, isOutput: Boolean): Int {
        val list = if (isOutput) outputs else inputs
        list.add(Param(type, value))
        return list.size - 1
    }

    private fun param(index: Int, isOutput: Boolean): Param? = (if (isOutput) outputs else inputs).getOrNull(index)

    /** name(type1,type2,...) over the input parameters, the text the selector is hashed from. */
    internal fun signature(): String = name + inputs.joinToString(",", "(", ")") { it.type }

    fun addParamUInt8(value: Byte, isOutput: Boolean): Int = add("uint8", BigInteger.valueOf(value.toLong() and 0xff), isOutput)
    fun addParamUInt16(value: Short, isOutput: Boolean): Int = add("uint16", BigInteger.valueOf(value.toLong() and 0xffff), isOutput)
    fun addParamUInt32(value: Int, isOutput: Boolean): Int = add("uint32", BigInteger.valueOf(value.toLong() and 0xffffffffL), isOutput)
    fun addParamUInt64(value: Long, isOutput: Boolean): Int =
        add("uint64", BigInteger.valueOf(value).let { if (it.signum() < 0) it.add(BigInteger.ONE.shiftLeft(64)) else it }, isOutput)
    fun addParamUInt256(value: ByteArray, isOutput: Boolean): Int = add("uint256", BigInteger(1, value), isOutput)
    fun addParamInt8(value: Byte, isOutput: Boolean): Int = add("int8", BigInteger.valueOf(value.toLong()), isOutput)
    fun addParamInt16(value: Short, isOutput: Boolean): Int = add("int16", BigInteger.valueOf(value.toLong()), isOutput)
    fun addParamInt32(value: Int, isOutput: Boolean): Int = add("int32", BigInteger.valueOf(value.toLong()), isOutput)
    fun addParamInt64(value: Long, isOutput: Boolean): Int = add("int64", BigInteger.valueOf(value), isOutput)
    // A full 32-byte value is read as two's complement; a shorter one as a positive magnitude.
    fun addParamInt256(value: ByteArray, isOutput: Boolean): Int =
        add("int256", if (value.size == 32) BigInteger(value) else BigInteger(1, value), isOutput)
    fun addParamBool(value: Boolean, isOutput: Boolean): Int = add("bool", value, isOutput)
    fun addParamString(value: String, isOutput: Boolean): Int = add("string", value, isOutput)
    fun addParamAddress(value: ByteArray, isOutput: Boolean): Int = add("address", value.copyOf(), isOutput)
    fun addParamBytes(value: ByteArray, isOutput: Boolean): Int = add("bytes", value.copyOf(), isOutput)

    /** An empty array parameter; its element type is set by the first addInArrayParam call. */
    fun addParamArray(isOutput: Boolean): Int = add("uint256[]", mutableListOf<Any>(), isOutput)

    private fun addInArray(arrayIdx: Int, elementType: String, value: Any): Int {
        val p = inputs.getOrNull(arrayIdx) ?: return -1
        @Suppress("UNCHECKED_CAST")
        val list = p.value as? MutableList<Any> ?: return -1
        if (list.isEmpty()) p.type = "$elementType[]"
        list.add(value)
        return list.size - 1
    }

    fun addInArrayParamUInt256(arrayIdx: Int, value: ByteArray): Int = addInArray(arrayIdx, "uint256", BigInteger(1, value))
    fun addInArrayParamAddress(arrayIdx: Int, value: ByteArray): Int = addInArray(arrayIdx, "address", value.copyOf())

    /** The value as a 32-byte big-endian word (empty when the parameter is missing). */
    fun getParamUInt256(idx: Int, isOutput: Boolean): ByteArray {
        val v = param(idx, isOutput)?.value as? BigInteger ?: return ByteArray(0)
        return EthereumAbiEncoder.word(v)
    }

    fun getParamUInt64(idx: Int, isOutput: Boolean): Long = (param(idx, isOutput)?.value as? BigInteger)?.toLong() ?: 0L
    fun getParamUInt8(idx: Int, isOutput: Boolean): Byte = (param(idx, isOutput)?.value as? BigInteger)?.toByte() ?: 0
    fun getParamBool(idx: Int, isOutput: Boolean): Boolean = param(idx, isOutput)?.value as? Boolean ?: false
    fun getParamAddress(idx: Int, isOutput: Boolean): ByteArray = (param(idx, isOutput)?.value as? ByteArray)?.copyOf() ?: ByteArray(0)

    /** A string parameter's text; a bytes parameter comes back as 0x-prefixed hex. */
    fun getParamString(idx: Int, isOutput: Boolean): String = when (val v = param(idx, isOutput)?.value) {
        is String -> v
        is ByteArray -> "0x" + v.joinToString("") { "%02x".format(it) }
        else -> ""
    }
}
