/*
 * Builds a rounded bubble whose colors depend only on the marker type, and adds a bold address
 * line and a description line when each is given. It renders itself into a bitmap on demand,
 * because the map takes marker icons as images rather than live views.
 */
package via.rider.components.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import via.rider.frontend.entity.ride.RideSupplier

/**
 * The bubble of a proposal's route point on the map: the [address] in bold over its
 * [description]. Pickup and drop-off bubbles are dark, origin and destination ones light, whatever
 * the ride's supplier.
 */
@SuppressLint("ViewConstructor")
class ProposalMarkerView(
    context: Context,
    address: String?,
    description: String?,
    proposalMarkerType: ProposalMarkerType,
    rideSupplier: RideSupplier,
) : LinearLayout(context) {

    enum class ProposalMarkerType {
        ORIGIN,
        PICKUP,
        PICKUP_PUBLIC_TRANSPORT,
        DROPOFF,
        DESTINATION
    }

    init {
        orientation = VERTICAL
        // Only ORIGIN and DESTINATION are light; PICKUP, PICKUP_PUBLIC_TRANSPORT and DROPOFF are
        // dark.
        val dark = proposalMarkerType != ProposalMarkerType.ORIGIN && proposalMarkerType != ProposalMarkerType.DESTINATION
        val textColor = if (dark) Color.WHITE else Color.BLACK
        val padding = dp(8f)
        // Vertical padding is half the horizontal, by integer division: 8dp is 12px at density
        // 1.5, giving 6px top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2)
        background = GradientDrawable().apply {
            cornerRadius = dp(8f).toFloat()
            setColor(if (dark) Color.BLACK else Color.WHITE)
        }
        address?.let { addView(text(it, textColor).apply { setTypeface(typeface, Typeface.BOLD) }) }
        description?.let { addView(text(it, textColor)) }
    }

    /**
     * The bubble drawn at its natural size.
     */
    val bitmap: Bitmap
        get() {
            // The view is never attached, so it is measured and laid out here before drawing; each
            // read makes a new bitmap.
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            layout(0, 0, measuredWidth, measuredHeight)
            // At least one pixel a side, since a zero-sized bitmap cannot be created.
            return Bitmap.createBitmap(measuredWidth.coerceAtLeast(1), measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                .also { draw(Canvas(it)) }
        }

    private fun text(value: String, color: Int) = TextView(context).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
