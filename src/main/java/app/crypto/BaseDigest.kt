package app.crypto

/**
 * A block hash: input is gathered into blocks of [dataBlockSizeRequired] bytes and each full block
 * goes to [processBlock]. [digest] pads the message (0x80, zeros, then the bit length as a 64-bit
 * big-endian number), takes the [resultLength]-byte result from [writeResult] and resets, so the
 * same instance can hash again.
 */
abstract class BaseDigest(
    val dataBlockSizeRequired: Int,
    val resultLength: Int,
) {
    private val block = ByteArray(dataBlockSizeRequired)
    private var blockFill = 0
    private var totalLength = 0L

    abstract fun reset()

    abstract fun processBlock(block: ByteArray)

    abstract fun writeResult(out: ByteArray)

    fun update(data: ByteArray, offset: Int = 0, count: Int = data.size - offset): BaseDigest {
        var pos = offset
        var left = count
        while (left > 0) {
            val n = minOf(left, dataBlockSizeRequired - blockFill)
            System.arraycopy(data, pos, block, blockFill, n)
            blockFill += n
            pos += n
            left -= n
            if (blockFill == dataBlockSizeRequired) {
                processBlock(block)
                blockFill = 0
            }
        }
        totalLength += count
        return this
    }

    fun digest(): ByteArray {
        val bitLength = totalLength * 8
        // Room for the 0x80 byte and the 8 length bytes, in this block or the next one.
        val padLength = if (blockFill < dataBlockSizeRequired - 8) dataBlockSizeRequired - 8 - blockFill
            else 2 * dataBlockSizeRequired - 8 - blockFill
        val padding = ByteArray(padLength + 8)
        padding[0] = 0x80.toByte()
        for (i in 0 until 8) {
            padding[padLength + i] = (bitLength ushr (56 - 8 * i)).toByte()
        }
        update(padding)
        val out = ByteArray(resultLength)
        writeResult(out)
        blockFill = 0
        totalLength = 0
        reset()
        return out
    }
}

/** Makes digests of one kind; [digest] hashes a whole message with a fresh one. */
open class DigestFactory(private val create: () -> BaseDigest) {
    fun digest(data: ByteArray): ByteArray = create().update(data).digest()
}
