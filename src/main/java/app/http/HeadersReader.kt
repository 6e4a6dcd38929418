/*
 * Reads header lines from a buffered source until a blank line and collects them into OkHttp
 * Headers. Every line read through readLine lowers one budget shared by all later calls, so each
 * following line is allowed less.
 */
package app.http

import okhttp3.Headers
import okio.BufferedSource
import java.io.IOException

class HeadersReader(private val source: BufferedSource) {
    // Remaining number of bytes allowed for all header lines together
    private var byteLimit = HEADER_LIMIT_BYTES

    @Throws(IOException::class)
    fun readHeaders(): Headers {
        val builder = Headers.Builder()
        while (true) {
            val data = readLine()
            // An empty line marks the end of the header block.
            if (data.isEmpty()) break
            builder.add(data)
        }
        return builder.build()
    }

    @Throws(IOException::class)
    fun readLine(): String {
        val line = source.readUtf8LineStrict(byteLimit)
        byteLimit -= line.length
        return line
    }

    companion object {
        private const val HEADER_LIMIT_BYTES = 262144L
    }
}
