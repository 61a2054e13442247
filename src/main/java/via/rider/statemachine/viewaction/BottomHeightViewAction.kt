package via.rider.statemachine.viewaction

/**
 * Payload of the "calculate_height_view_action" view action: how the map's bottom padding follows
 * the bottom view. [height] is used as is when [isExact]; otherwise the activity measures the
 * bottom sheet's peek or content height, or hides the view.
 */
open class BottomHeightViewAction @JvmOverloads constructor(
    val height: Int,
    val isNotMapState: Boolean,
    val isUpdateTransition: Boolean = false,
    val isExact: Boolean = true,
    val isPeekHeight: Boolean = false,
    val isContentHeight: Boolean = false,
    val isHidden: Boolean = false
)
