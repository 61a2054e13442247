package via.rider.util

/**
 * Told when a bottom sheet handled by [BottomSheetStateHelper] collapses or expands.
 */
abstract class BottomSheetStateCallback {
    open fun onCollapsed() {
    }

    open fun onExpanded() {
    }
}
