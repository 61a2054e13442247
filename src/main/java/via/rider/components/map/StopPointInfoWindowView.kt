package via.rider.components.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.maps.GoogleMap
import via.rider.components.CustomTextView
import via.rider.frontend.entity.ride.StopPointInfo
import java.util.Date

/**
 * The info window of a stop on the ride's route: its name and, when known and [showEta] is set,
 * its ETA. It is drawn into a [bitmap] for a marker icon.
 */
class StopPointInfoWindowView(
    context: Context,
    private val stop: StopPointInfo,
    showEta: Boolean
) : LinearLayout(context) {

    private var alignedRight = false

    init {
        orientation = VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(BACKGROUND_COLOR)
        addView(CustomTextView(context).apply { text = stop.name })
        val eta = stop.eta
        if (showEta && eta != null) {
            addView(CustomTextView(context).apply { text = DateFormat.getTimeFormat(context).format(Date(eta * 1000)) })
        }
    }

    /**
     * Moves the window to the other side of its stop when it would cover one of the ETA markers
     * (their screen rectangles).
     */
    fun alignWithEtaMarkers(etaMarkerLocations: Array<Rect?>, googleMap: GoogleMap?) {
        val location = stop.location ?: return
        val point = googleMap?.projection?.toScreenLocation(location.googleStyleLatLng) ?: return
        measureSelf()
        val window = Rect(point.x, point.y - measuredHeight, point.x + measuredWidth, point.y)
        alignedRight = etaMarkerLocations.any { it != null && Rect.intersects(it, window) }
        textAlignment = if (alignedRight) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
    }

    /** The window drawn at its natural size. */
    val bitmap: Bitmap
        get() {
            measureSelf()
            val bitmap = Bitmap.createBitmap(measuredWidth.coerceAtLeast(1), measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            return bitmap
        }

    private fun measureSelf() {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(unspecified, unspecified)
        layout(0, 0, measuredWidth, measuredHeight)
    }

    private companion object {
        const val BACKGROUND_COLOR = 0xFFFFFFFF.toInt()
    }
}
