package via.rider.features.zoom_button.model.type

/**
 * What the in-ride zoom button frames.
 */
enum class InRideZoomType {
    VAN_LOCATION,
    FIRST_STOP_AND_LOCATION,
}
