package exchange

import okhttp3.Request
import okhttp3.MediaType
import okio.Buffer
import java.io.IOException
import java.nio.charset.Charset

fun Request.getRequestBody(): String {
    // A request without a body yields an empty string.
    val requestBody = this.body() ?: return ""
    val buffer = Buffer()
    try {
        requestBody.writeTo(buffer)
        // Falls back to UTF-8 when the content type gives no charset.
        val charset = requestBody.contentType()?.let { it.charset() } ?: Charset.forName("UTF-8")
        return buffer.readString(charset)
    } catch (e: IOException) {
        // IOException is rethrown unchecked.
        throw RuntimeException("I/O error fetching request body", e)
    } finally {
        buffer.close()
    }
}

val Request.queryString: String
    get() {
        // Yields "?query", or an empty string when the query is absent or empty.
        return url().query()?.takeIf { it.isNotEmpty() }?.let { "?" + it } ?: ""
    }
