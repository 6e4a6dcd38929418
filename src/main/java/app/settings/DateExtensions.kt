package app.settings

import java.util.Date

/**
 * Format [Date] with the given [pattern].
 *
 * @receiver The date to format.
 * @param pattern The date format pattern.
 * @return The formatted date string.
 */
fun Date.formatWithPattern(pattern: String) = DateUtils.formatDate(this, pattern)

/**
 * Convert [Long] epoch timestamp into [Date].
 * Handles Unix epoch in seconds (e.g. 1763349411) by converting to milliseconds when needed.
 */
fun Long.toDate(): Date {
    // This uses the same 1e11 threshold as DateUtils.formatTimestamp, so both agree on which
    // values are seconds.
    val epochMillis = if (this < 100_000_000_000L) this * 1000 else this
    return Date(epochMillis)
}
