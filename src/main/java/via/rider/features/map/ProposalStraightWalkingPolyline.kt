package via.rider.features.map

import via.rider.frontend.entity.location.ViaLatLng

/**
 * A straight walking line of the selected proposal: to its pickup, or from its drop-off.
 */
data class ProposalStraightWalkingPolyline(val points: List<ViaLatLng>) {
    enum class PolylineType { WalkToPickup, WalkFromDropoff }

    companion object {
        fun createKey(polylineType: PolylineType): String = "proposal_walking_${polylineType.name}"
    }
}
