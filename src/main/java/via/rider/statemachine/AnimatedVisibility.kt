package via.rider.statemachine

/**
 * Visibility of a view that follows the state, and whether the change is animated.
 */
enum class AnimatedVisibility {
    VISIBLE,
    ANIMATE_VISIBLE,
    ANIMATE_INVISIBLE,
    ANIMATE_GONE
}
