package via.rider.components.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import via.smvvm.dimensions.Dimension
import via.smvvm.dimensions.DimensionType

/**
 * The idle screen's layer over the map. It keeps its content inside the part of the map that the
 * views above and below leave free.
 */
class IdleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun setDimensions(dimensions: Array<Dimension>) {
        var top = 0
        var bottom = 0
        for (dimension in dimensions) {
            when (dimension.type) {
                DimensionType.TOP -> top += dimension.size
                DimensionType.BOTTOM -> bottom += dimension.size
            }
        }
        setPadding(paddingLeft, top, paddingRight, bottom)
    }
}
