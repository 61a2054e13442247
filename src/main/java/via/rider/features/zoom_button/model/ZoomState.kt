package via.rider.features.zoom_button.model

/**
 * The map's automatic framing: none chosen yet, switched off by the rider touching the map, or
 * following a [button].
 */
sealed class ZoomState {
    object None : ZoomState()
    object Hidden : ZoomState()
    data class Button(val button: ZoomButtonModel<*>) : ZoomState()
}
