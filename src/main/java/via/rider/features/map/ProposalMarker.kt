/*
 * Holds the data for one proposal marker and builds the map key for it.
 */
package via.rider.features.map

import via.rider.components.map.ProposalMarkerView
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.model.MarkerType

/**
 * The pickup or drop-off of the selected proposal, with the texts its marker shows.
 */
data class ProposalMarker(
    val zIndex: Float,
    val latLng: ViaLatLng,
    val description: String?,
    val shortDescription: String?,
    val rideSupplier: RideSupplier?,
    val markerType: MarkerType,
    val proposalMarkerType: ProposalMarkerView.ProposalMarkerType,
) {
    companion object {
        /**
         * Joins the marker type with the coordinates, so the same type at a new point gets a new
         * key; for example, type X at 1.5, 2.5 gives proposal_marker_X_1.5_2.5.
         */
        fun createKey(markerType: ProposalMarkerView.ProposalMarkerType, latLng: ViaLatLng): String =
            "proposal_marker_${markerType.name}_${latLng.lat}_${latLng.lng}"
    }
}
