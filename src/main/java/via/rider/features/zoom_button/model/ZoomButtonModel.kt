package via.rider.features.zoom_button.model

/**
 * A zoom button: what it frames ([type]) and whether it is drawn.
 */
open class ZoomButtonModel<T>(
    val type: T,
    val isVisible: Boolean = true,
)
