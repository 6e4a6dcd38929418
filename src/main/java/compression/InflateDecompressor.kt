package compression

import java.io.Closeable
import java.io.IOException
import java.util.zip.Inflater

import okio.Buffer
import okio.InflaterSource

public class InflateDecompressor(private val noContextTakeover: Boolean) : Closeable {
    /** Holds the compressed input read by [inflaterSource]. */
    private val deflatedBytes = Buffer()

    /** Raw DEFLATE (no zlib header or trailer). */
    private val inflater = Inflater(true)
    private val inflaterSource = InflaterSource(deflatedBytes, inflater)

    @Throws(IOException::class)
    fun decompress(buffer: Buffer) {
        require(deflatedBytes.size == 0L)
        if (noContextTakeover) {
            inflater.reset()
        }
        // Queue the compressed data followed by 0x0000ffff, then inflate back into the same
        // buffer until the inflater has consumed all of it.
        deflatedBytes.writeAll(buffer)
        // Appends 00 00 ff ff, restoring the marker the compressor strips.
        deflatedBytes.writeInt(0xffff)
        // bytesRead counts every byte read since the last reset, so the target adds this message's
        // length.
        val totalBytesRead = inflater.bytesRead + deflatedBytes.size
        do {
            // writeAll emptied the buffer, so it receives only inflated output.
            inflaterSource.readOrInflate(buffer, Long.MAX_VALUE)
        } while (inflater.bytesRead < totalBytesRead)
    }

    override fun close() {
        inflaterSource.close()
    }
}
