/*
 * Builds a horizontal row holding one text view with a card icon at its start. The row starts gone
 * and setMessage never changes visibility, so the caller must show and hide the card itself.
 */
package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.ridewithvia.lou.saintlouis.R

/**
 * A card over the map warning about the rider's payment card (e.g. expired or declined). Tapping
 * it opens the payment methods.
 */
class CardStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val messageView = CustomTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 12dp converted to pixels for the screen density, e.g. 36 px at density 3. It is reused
        // as the gap between the icon and the text.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_credit_card_24, 0, 0, 0)
        messageView.compoundDrawablePadding = padding
        addView(messageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The whole card takes taps, not just the text. No listener is set here, so the caller
        // must attach one.
        isClickable = true
        visibility = View.GONE
    }

    fun setMessage(message: String?) {
        messageView.text = message
    }
}
