/*
 * Formats a date by a SimpleDateFormat pattern, with US-locale digits and names.
 */
package util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtil {
    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)
}
