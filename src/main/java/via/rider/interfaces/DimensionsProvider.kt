package via.rider.interfaces

import android.content.res.Resources
import android.view.View
import via.smvvm.dimensions.Dimension

/**
 * A view that reports the space it takes over the map and follows its bottom sheet.
 */
interface DimensionsProvider {
    /**
     * The screen size the view measures its rows against, in pixels.
     */
    val dimensionWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    val dimensionHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    fun getDimensions(): List<Dimension> = emptyList()

    fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    fun onStateChanged(bottomSheet: View, newState: Int) {
    }

    fun onSheetStateChanged(bottomSheet: View, newState: Int) {
    }

    fun onSheetSlide(bottomSheet: View, slideOffset: Float) {
    }
}
