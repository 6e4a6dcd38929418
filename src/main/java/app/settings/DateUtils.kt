package app.settings

import android.text.format.DateFormat
import app.setup.AppContextHolder
import com.fenbefen.wallet.android.R
import com.soywiz.klock.DateTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date formatting utility
 */
object DateUtils {
    /**
     * This one instance is shared by formatTimestamp, formatDate and parseDate. Each call applies
     * its own pattern first, because the last pattern used stays set.
     */
    private var formatter = SimpleDateFormat()

    /**
     * formats a timestamp using the given format.
     *
     * @param timestamp Timestamp in seconds or milliseconds since the epoch.
     * @param format the desired format.
     * @return the formatted date as string.
     */
    fun formatTimestamp(
        timestamp: Long,
        format: String,
    ): String {
        // Safety: Handle both seconds and milliseconds input
        val timestampMs =
            if (timestamp < 100000000000L) {
                // Values below 1e11 are treated as seconds, so 1_700_000_000 becomes
                // 1_700_000_000_000 ms. Millisecond values before about March 1973 also fall below
                // the threshold and get scaled.
                timestamp * 1000 // Convert seconds to milliseconds
            } else {
                timestamp // Assume already milliseconds
            }
        // The pattern is reapplied because the shared formatter keeps whatever pattern the
        // previous call set.
        formatter.applyPattern(format)
        return formatter.format(Date(timestampMs))
    }

    /**
     * formats a date using the given format.
     *
     * @param date the date to be formatted.
     * @param format the desired format.
     * @return the formatted date as string.
     */
    fun formatDate(
        date: Date,
        format: String,
    ): String {
        formatter.applyPattern(format)
        return formatter.format(date)
    }

    /**
     * formats a timestamp as a string representing how long ago the timestamp occurred.
     *
     * @param timestamp Timestamp in seconds (against the epoch, not milliseconds).
     * @return a string of "just now", "[n] min(s) ago", "[n] hr(s) ago", or the formatted date, depending on the timestamp
     */
    fun timeAgo(timestamp: Long): String {
        // Converted to seconds to match the timestamp unit. A timestamp in the future gives a
        // negative diff and shows "just now".
        val now = System.currentTimeMillis() / 1000
        val diff = now - timestamp

        return when {
            diff < 60 -> AppContextHolder.getCurrentContext().getString(R.string.time_just_now)
            // Integer division rounds down, so a diff of 119 s shows 1 min.
            diff < 3600 -> "${diff / 60} ${AppContextHolder.getCurrentContext().getString(R.string.time_mins_ago)}"
            // Past 24 hours an absolute date is shown instead of a relative one.
            diff < 86400 -> "${diff / 3600} ${AppContextHolder.getCurrentContext().getString(R.string.time_hrs_ago)}"
            else -> formatSeconds(timestamp)
        }
    }

    /**
     * Formats a Unix timestamp in milliseconds to a date/time string.
     */
    fun formatMillis(millis: Long): String =
        try {
            // The input must already be milliseconds. Unlike formatTimestamp, this does not detect
            // seconds.
            DateFormat.format("dd-MM-yyyy HH:mm:ss", java.util.Date(millis)).toString()
        } catch (_: NumberFormatException) {
            "Unknown time"
        }

    /**
     * Formats a Unix timestamp in seconds to a date/time string.
     */
    fun formatSeconds(seconds: Long): String =
        try {
            val cal = Calendar.getInstance(Locale.ENGLISH)
            cal.timeInMillis = seconds * 1000
            DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString()
        } catch (_: NumberFormatException) {
            "Unknown time"
        }

    /**
     * Formats a Unix timestamp in seconds to date only (for UI display).
     */
    fun formatDateOnly(timestamp: Long): String =
        try {
            val cal = Calendar.getInstance(Locale.ENGLISH)
            // Seconds are converted to milliseconds, and only the day, month and year are shown.
            cal.timeInMillis = timestamp * 1000
            DateFormat.format("dd-MM-yyyy", cal).toString()
        } catch (_: NumberFormatException) {
            "Unknown time"
        }

    /**
     * Generates a formatted ISO timestamp for the current time with millisecond
     * precision and timezone offset.
     */
    fun formatIsoNow(): String = DateTime.now().format("yyyy-MM-dd'T'HH:mm:ss.SSSX")

    /**
     * Parses a date string in the specified format.
     * @param date The date string to parse
     * @param format The format pattern to use for parsing
     * @return The parsed Date or null if parsing fails
     */
    fun parseDate(
        date: String,
        format: String,
    ): Date? =
        try {
            // After this call the shared formatter keeps the parse pattern. Text that does not
            // match returns null rather than throwing.
            formatter.applyPattern(format)
            formatter.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }

    /**
     * Resets the formatter to default format
     * Useful if you need to create a fresh date format instance
     */
    fun resetFormatter() {
        // The new instance has the default pattern. Later calls still apply their own pattern.
        formatter = SimpleDateFormat()
    }
}
