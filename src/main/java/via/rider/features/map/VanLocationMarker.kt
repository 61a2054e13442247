/*
 * Holds the van's map position under a fixed element id.
 */
package via.rider.features.map

import via.rider.frontend.entity.location.ViaLatLng

data class VanLocationMarker(val latLng: ViaLatLng) {
    companion object {
        fun elementId() = "van_location"
    }
}
