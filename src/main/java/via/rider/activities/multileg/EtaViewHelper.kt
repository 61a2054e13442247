package via.rider.activities.multileg

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ridewithvia.lou.saintlouis.R
import via.rider.util.TimeFormatter
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * How an ETA is shown: green with the live-feed icon while it comes from the vehicle's live
 * position, grey otherwise.
 */
object EtaViewHelper {

    private const val MAX_SECONDS = 100_000_000_000L

    @JvmStatic
    fun markLive(view: TextView) {
        view.setTextColor(ContextCompat.getColor(view.context, R.color.live_feed_icon_live))
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.marker_live_vehicle_live_feed, 0, 0, 0)
    }

    @JvmStatic
    fun markNotLive(view: TextView) {
        view.setTextColor(ContextCompat.getColor(view.context, R.color.live_feed_icon_stale))
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /** The ETA's clock time, in [timezone] when one is given, else in the device's zone. */
    @JvmStatic
    fun formatEta(timestamp: Long, timezone: String?): String {
        if (timezone == null) return TimeFormatter.formatTime(timestamp)
        val millis = if (timestamp < MAX_SECONDS) timestamp * 1000L else timestamp
        val format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone(timezone)
        return format.format(Date(millis))
    }
}
