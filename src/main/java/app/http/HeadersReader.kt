package app.http

import aj.w_2
import nj.g_2
import java.io.IOException

/**
 * One budget spans every line read through this instance and is never reset.
 */
class HeadersReader(private val source: g_2) {
    // Remaining number of bytes allowed for all header lines together
    private var byteLimit = HEADER_LIMIT_BYTES

    @Throws(IOException::class)
    fun readHeaders(): w_2 {
        val builder = w_2.a_2()
        while (true) {
            val data = readLine()
            // An empty line ends the header block.
            if (data.isEmpty()) break
            builder.c(data)
        }
        return builder.e()
    }

    @Throws(IOException::class)
    fun readLine(): String {
        // Each read is capped by what earlier lines left of the budget.
        val line = source.U(byteLimit)
        byteLimit -= line.length
        return line
    }

    companion object {
        private const val HEADER_LIMIT_BYTES = 262144L
    }
}
