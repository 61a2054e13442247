package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * The frame of the bottom sheet. It keeps the sheet below the top inset (the toolbar over the
 * map): the sheet may grow up to the parent's height less that inset.
 */
class BottomSheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var topInset = 0

    fun setTopInset(topInset: Int) {
        if (this.topInset == topInset) return
        this.topInset = topInset
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = (parent as? View)?.height ?: 0
        val spec = if (available > topInset) {
            MeasureSpec.makeMeasureSpec(available - topInset, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, spec)
    }
}
