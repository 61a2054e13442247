package via.rider.model

import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * A proposal deeplink while it is being resolved: missing coordinates are geocoded from the
 * address text and missing address text from the coordinates, so both ends fill in.
 */
class ProposalDeeplinkWrapper(deeplink: ProposalDeeplink) : Serializable {
    var pickupLoc: ViaLatLng? = toLatLng(deeplink.pickupLat, deeplink.pickupLng)
    var pickupAddress: String? = deeplink.pickupAddress
    var dropoffLoc: ViaLatLng? = toLatLng(deeplink.dropoffLat, deeplink.dropoffLng)
    var dropoffAddress: String? = deeplink.dropoffAddress
    val vendor: String? = deeplink.vendor
    val priceCents: Int? = deeplink.priceCents
    val etaMinutes: Int? = deeplink.etaMinutes

    /**
     * A link must name its drop-off, by a valid point or by address text; a pickup point, when
     * given, must be valid too. Without a pickup the rider's location is used.
     */
    fun isValid(): Boolean {
        val pickup = pickupLoc
        val dropoff = dropoffLoc
        val hasDropoff = dropoff?.isValid() == true || !dropoffAddress.isNullOrEmpty()
        return hasDropoff && (pickup == null || pickup.isValid())
    }

    private companion object {
        fun toLatLng(lat: Double?, lng: Double?): ViaLatLng? =
            if (lat != null && lng != null) ViaLatLng(lat, lng) else null
    }
}
