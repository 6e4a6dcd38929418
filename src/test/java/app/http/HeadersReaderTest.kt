/*
 * Feeds an okio Buffer to HeadersReader and checks that it reads name-value lines up to the blank
 * line, leaving the body unread in the source.
 */
package app.http

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class HeadersReaderTest {

    @Test
    fun readsHeaderLinesUpToTheBlankLine() {
        val source = Buffer().writeUtf8("Content-Type: text/plain\r\nX-Count: 2\r\n\r\nbody")
        val headers = HeadersReader(source).readHeaders()
        assertEquals(2, headers.size())
        assertEquals("text/plain", headers["Content-Type"])
        assertEquals("2", headers["X-Count"])
        assertEquals("body", source.readUtf8())
    }
}
