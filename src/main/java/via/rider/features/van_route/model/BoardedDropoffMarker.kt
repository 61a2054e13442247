package via.rider.features.van_route.model

import via.rider.frontend.entity.location.ViaLatLng

/**
 * The rider's drop-off while on board, with the arrival time to show on it.
 */
data class BoardedDropoffMarker(val latLng: ViaLatLng, val etaText: String) {
    companion object {
        fun elementId() = "van_route_boarded_dropoff"
    }
}
