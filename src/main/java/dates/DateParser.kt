package dates

import com.soywiz.klock.DateTime

/** Reads the ISO 8601 times servers send, e.g. 2021-03-14T09:05:00.000Z. */
object DateParser {
    fun parse(text: String): DateTime = DateTime.fromString(text).utc
}
