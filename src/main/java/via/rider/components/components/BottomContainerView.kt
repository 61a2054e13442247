package via.rider.components.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import via.smvvm.dimensions.Dimension
import via.smvvm.dimensions.DimensionType

/**
 * Holds the views at the bottom of the home map (the sheets and the map buttons). It never grows
 * into the room the views at the top take.
 */
class BottomContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var topInset = 0

    fun setDimensions(dimensions: Array<Dimension>) {
        val top = dimensions.filter { it.type == DimensionType.TOP }.sumOf { it.size }
        if (top != topInset) {
            topInset = top
            requestLayout()
        }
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
