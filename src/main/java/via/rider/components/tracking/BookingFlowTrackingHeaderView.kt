package via.rider.components.tracking

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import via.rider.components.CustomTextView

/**
 * The header of a booking-flow step: the step's title.
 */
class BookingFlowTrackingHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val title = CustomTextView(context)

    init {
        orientation = VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding / 2)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        title.isFocusable = true
        addView(title)
    }

    fun setTitleText(text: String?) {
        title.text = text
    }

    /**
     * While the step is loading, TalkBack skips the header so that it reads the progress first.
     */
    fun setProgressImportantForAccessibility(isProgressShown: Boolean) {
        importantForAccessibility = if (isProgressShown) {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
    }
}
