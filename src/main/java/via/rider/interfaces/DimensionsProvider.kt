package via.rider.interfaces

import android.view.View
import via.smvvm.dimensions.Dimension

/**
 * A view that reports the space it takes over the map and follows its bottom sheet.
 */
interface DimensionsProvider {
    fun getDimensions(): List<Dimension> = emptyList()

    fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    fun onStateChanged(bottomSheet: View, newState: Int) {
    }
}
