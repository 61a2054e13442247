package via.rider.components.pubtrans.utils

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.ride.PublicTransportTimetableItem

object PublicTransportLineUtils {

    /**
     * The colour a line is drawn in: the line's own colour (e.g. "#1A5FD0" or "1A5FD0"), else the
     * app's route colour.
     */
    @JvmStatic
    fun getLineStyle(item: PublicTransportTimetableItem?, context: Context): Int =
        parseColor(item?.lineColor) ?: ContextCompat.getColor(context, R.color.ride_visualization_polyline)

    @JvmStatic
    fun parseColor(color: String?): Int? {
        if (color.isNullOrBlank()) return null
        val value = if (color.startsWith("#")) color else "#$color"
        return try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
