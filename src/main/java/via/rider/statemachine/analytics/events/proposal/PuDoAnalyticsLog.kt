/*
 * Carries a proposal request's pickup and drop-off, already as strings, and maps them to analytics
 * parameter names. SetPuDoRequestedPrescheduledRideProposalAnalyticsLog merges this map with the
 * city-flow and context parameters.
 */
package via.rider.statemachine.analytics.events.proposal

/**
 * Pickup and drop-off of a proposal request in analytics form; absent values are the string
 * "null".
 */
data class PuDoAnalyticsLog(
    val destinationAddress: String?,
    val destinationLat: String,
    val destinationLong: String,
    val destinationPolygonId: String,
    val destinationAddressType: String?,
    val lpAbDropoffEtaEnabled: String,
    val originAddress: String?,
    val originLat: String,
    val originLong: String,
    val originPolygonId: String,
    val originAddressType: String?
) {
    /**
     * Null address and address-type values pass through toString(), so they are sent as the text
     * "null" and never left out. Address types go under the *_favorites_type keys.
     */
    fun toParams(): Map<String, String> = mapOf(
        "destination_address" to destinationAddress.toString(),
        "destination_lat" to destinationLat,
        "destination_long" to destinationLong,
        "destination_polygon_id" to destinationPolygonId,
        "dropoff_favorites_type" to destinationAddressType.toString(),
        "lp_ab_dropoff_eta_enabled" to lpAbDropoffEtaEnabled,
        "origin_address" to originAddress.toString(),
        "origin_lat" to originLat,
        "origin_long" to originLong,
        "origin_polygon_id" to originPolygonId,
        "pickup_favorites_type" to originAddressType.toString()
    )
}
