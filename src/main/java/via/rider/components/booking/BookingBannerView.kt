/*
 * Builds a vertical banner with a 16sp title over a detail line, gone until show is called. show
 * fills both texts and reveals the banner. hide takes it out of layout again without clearing the
 * texts, so a later show must pass both values afresh.
 */
package via.rider.components.booking

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import via.rider.components.CustomTextView

/**
 * A banner over the map about the booking just made: its title and a line of detail.
 */
class BookingBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val titleView = CustomTextView(context)
    private val detailView = CustomTextView(context)

    init {
        orientation = VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        addView(titleView)
        addView(detailView)
        visibility = View.GONE
    }

    fun show(title: String?, detail: String?) {
        titleView.text = title
        detailView.text = detail
        // A null or empty detail collapses its line, so the banner shrinks to the title alone. A
        // null title still leaves an empty title line in place.
        detailView.visibility = if (detail.isNullOrEmpty()) View.GONE else View.VISIBLE
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
