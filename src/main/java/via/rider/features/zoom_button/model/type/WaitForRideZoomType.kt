package via.rider.features.zoom_button.model.type

/**
 * What the map frames while the rider waits for the van.
 */
enum class WaitForRideZoomType {
    PICKUP_AND_VAN,
}
