package via.rider.statemachine.viewaction

/**
 * Asks for the bottom padding to be measured from the bottom sheet (peek or content height), or
 * set to [height] when neither is asked.
 */
class CalculateHeightPayload(
    height: Int,
    isNotMapState: Boolean,
    isPeekHeight: Boolean,
    isContentHeight: Boolean
) : BottomHeightViewAction(
    height,
    isNotMapState,
    isExact = !isPeekHeight && !isContentHeight,
    isPeekHeight = isPeekHeight,
    isContentHeight = isContentHeight
)
