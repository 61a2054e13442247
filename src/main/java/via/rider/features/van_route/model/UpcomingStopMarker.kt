package via.rider.features.van_route.model

import via.rider.frontend.entity.location.ViaLatLng

/**
 * A stop the van makes for other riders.
 */
data class UpcomingStopMarker(val stop: ViaLatLng) {
    companion object {
        fun elementId(index: Int) = "van_route_upcoming_stop_$index"
    }
}
