/*
 * Lays out a clickable, focusable row: a label that takes the spare width, then a fixed trailing
 * text view. At inflation the label's text comes from the layout's android:text, and setText can
 * replace it later.
 */
package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A tappable row linking to another screen: its label (the `android:text` attribute) and a chevron.
 */
class CustomLinkerBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val label = CustomTextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        // Only android:text is requested, so index 0 is that attribute. The TypedArray must be
        // recycled right after the read.
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        label.text = attributes.getText(0)
        attributes.recycle()
        // Zero width with weight 1 gives the label all the width left over by the trailing view.
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(context).apply { text = "\u203A" })
    }

    fun setText(text: CharSequence?) {
        label.text = text
    }
}
