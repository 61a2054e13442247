/*
 * Builds a clickable, focusable row holding one ellipsized text view that fills the width left
 * after padding. Text and hint come from the layout attributes and later setText calls.
 * updateState switches the line limit by the bottom sheet's state, starting collapsed.
 */
package via.rider.components.components

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import via.rider.components.CustomTextView

/**
 * An address shown as a tappable line (the `android:text` and `android:hint` attributes). While
 * the sheet is expanded the whole address shows, collapsed one line of it.
 */
class ReadOnlyAddressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val addressText = CustomTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // 12dp in pixels, truncated; for example 24 at density 2.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text, android.R.attr.hint))
        // Indices follow the order of the array passed above: 0 is text and 1 is hint. The
        // TypedArray must be recycled after reading.
        addressText.text = attributes.getText(0)
        addressText.hint = attributes.getText(1)
        attributes.recycle()
        addressText.ellipsize = TextUtils.TruncateAt.END
        addView(addressText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        updateState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    /** The layout's `android:text` binding. */
    fun setText(text: CharSequence?) {
        addressText.text = text
    }

    fun setOnAddressClickListener(listener: (android.view.View) -> Unit) {
        // Replaces any earlier click listener on the row.
        setOnClickListener { view -> listener(view) }
    }

    /** Takes the sheet's BottomSheetBehavior state. */
    fun updateState(state: Int) {
        // Any state but expanded, such as dragging or half expanded, gives one line.
        addressText.maxLines = if (state == BottomSheetBehavior.STATE_EXPANDED) EXPANDED_LINES else 1
    }

    private companion object {
        const val EXPANDED_LINES = 3
    }
}
