package via.rider.components.map

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import com.google.android.gms.maps.GoogleMap
import via.rider.components.CustomTextView

/**
 * The address bubble floating above the pin at the center of the map. It hides while the rider
 * moves the map.
 */
class MarkerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CustomTextView(context, attrs) {

    private var googleMap: GoogleMap? = null

    init {
        gravity = Gravity.CENTER
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        visibility = View.GONE
    }

    /**
     * Places the label above a pin [pinHeight] pixels tall and follows the map's camera moves.
     */
    fun attachMap(googleMap: GoogleMap, pinHeight: Int) {
        this.googleMap = googleMap
        translationY = -pinHeight.toFloat()
        googleMap.setOnCameraMoveStartedListener { if (!text.isNullOrEmpty()) animate().alpha(0f).start() }
        googleMap.setOnCameraIdleListener { animate().alpha(1f).start() }
    }

    /** Shows [label] above the pin, or hides the label when it is empty. */
    fun showLabel(label: String?) {
        text = label
        visibility = if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
