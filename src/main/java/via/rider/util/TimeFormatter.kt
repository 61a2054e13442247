package via.rider.util

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Clock times of server timestamps, in the device's locale ("9:05 AM", "09:05").
 */
object TimeFormatter {
    /**
     * Timestamps below this are epoch seconds, above it epoch milliseconds.
     */
    private const val MAX_SECONDS = 100_000_000_000L

    @JvmStatic
    fun getTimeFormatted(timestamp: Long?): String {
        if (timestamp == null) return ""
        val millis = if (timestamp < MAX_SECONDS) timestamp * 1000L else timestamp
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(Date(millis))
    }

    @JvmStatic
    fun formatTime(timestamp: Long?): String = getTimeFormatted(timestamp)

    /**
     * "9:05 AM - 9:15 AM".
     */
    @JvmStatic
    fun getTimeRangeFormatted(start: Long?, end: Long?): String = "${getTimeFormatted(start)} - ${getTimeFormatted(end)}"
}
