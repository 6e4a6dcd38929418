/*
 * Checks TimeStampSerializer through a list. Zone-less text is read as UTC, 2020-09-13T12:26:40
 * being 1_600_000_000_000 ms. Writing drops the 123 ms, and text that can't be parsed decodes to a
 * time no earlier than the test's start.
 */
package midas.shareView.chains.fio

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeStampSerializerTest {

    private val list = ListSerializer(TimeStampSerializer)

    @Test
    fun readsUtcTextAndWritesWithoutMilliseconds() {
        assertEquals(listOf(1_600_000_000_000L), Json.decodeFromString(list, """["2020-09-13T12:26:40"]"""))
        assertEquals("""["2020-09-13T12:26:40"]""", Json.encodeToString(list, listOf(1_600_000_000_123L)))
    }

    @Test
    fun unreadableTextGivesTheCurrentTime() {
        val before = System.currentTimeMillis()
        assertTrue(Json.decodeFromString(list, """["soon"]""").single() >= before)
    }
}
