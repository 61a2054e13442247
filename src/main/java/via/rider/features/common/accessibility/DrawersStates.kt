package via.rider.features.common.accessibility

import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The drawer's [BottomSheetBehavior] state and the height in pixels it covers, with whether the idle
 * bottom sheet is expanded.
 */
data class DrawersStates(
    val state: Int,
    val isBottomSheetExpanded: Boolean,
    val height: Int,
) {
    val isDrawerOpen: Boolean
        get() = state == BottomSheetBehavior.STATE_EXPANDED ||
            state == BottomSheetBehavior.STATE_HALF_EXPANDED ||
            state == BottomSheetBehavior.STATE_DRAGGING ||
            state == BottomSheetBehavior.STATE_SETTLING

    val isDrawerClosed: Boolean
        get() = state == BottomSheetBehavior.STATE_COLLAPSED
}
