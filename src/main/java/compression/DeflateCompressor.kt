package compression

import java.io.Closeable
import java.io.IOException
import java.util.zip.Deflater

import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import okio.DeflaterSink

public class DeflateCompressor(private val noContextTakeover: Boolean) : Closeable {
    /** Holds the compressed output written by [deflaterSink]. */
    private val deflatedBuffer = Buffer()

    /** Raw DEFLATE (no zlib header or trailer) at the default compression level. */
    private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    private val deflaterSink = DeflaterSink(deflatedBuffer, deflater)

    /** Whether this buffer ends with [bytes]. */
    private fun Buffer.endsWith(bytes: ByteString): Boolean {
        return this.rangeEquals(size - bytes.size, bytes)
    }

    @Throws(IOException::class)
    fun compress(buffer: Buffer) {
        // Leftover output from an earlier call would be prepended to this message.
        require(deflatedBuffer.size == 0L)
        if (noContextTakeover) {
            // Resetting drops the shared dictionary, so each message inflates on its own.
            deflater.reset()
        }
        // Compress all of the message data.
        val buffered = buffer.size
        deflaterSink.write(buffer, buffered)
        // A flush ends on a byte boundary, normally with the 00 00 ff ff marker.
        deflaterSink.flush()
        // If the output ends with an empty deflate block (0x00, 0x00, 0xff, 0xff), drop those
        // four bytes; otherwise append a single zero byte.
        if (deflatedBuffer.endsWith(EMPTY_DEFLATE_BLOCK)) {
            // For example, 14 bytes ending with the marker shrink to 10.
            @Suppress("NAME_SHADOWING") val buffered = deflatedBuffer.size - 4
            deflatedBuffer.readAndWriteUnsafe().use { cursor ->
                cursor.resizeBuffer(buffered)
            }
        } else {
            deflatedBuffer.writeByte(0)
        }
        // The write above drained the input, so the buffer now holds only compressed bytes.
        buffer.write(deflatedBuffer, deflatedBuffer.size)
    }

    override fun close() {
        deflaterSink.close()
    }
}

/** The empty deflate block a flush ends with: 00 00 ff ff. */
private val EMPTY_DEFLATE_BLOCK: ByteString = "0000ffff".decodeHex()
