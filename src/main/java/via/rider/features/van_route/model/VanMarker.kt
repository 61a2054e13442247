/*
 * The van's position as a map marker, under one fixed element id.
 */
package via.rider.features.van_route.model

import via.rider.frontend.entity.location.ViaLatLng

data class VanMarker(val latLng: ViaLatLng) {
    companion object {
        fun elementId() = "van_route_van"
    }
}
