package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/**
 * The strip under the toolbar telling the rider where the ride stands (e.g. "Your driver is on
 * the way"). Hidden while there is nothing to tell.
 */
class RideStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val statusText = CustomTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        addView(statusText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        visibility = View.GONE
    }

    fun showStatus(status: String?) {
        statusText.text = status
        visibility = if (status.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
