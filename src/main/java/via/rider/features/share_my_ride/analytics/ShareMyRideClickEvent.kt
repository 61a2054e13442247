/*
 * Analytics event for a share-my-ride click that needs analytics consent and reports the click
 * origin as a label, plus the ride id when it is known.
 */
package via.rider.features.share_my_ride.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

class ShareMyRideClickEvent(
    private val rideId: Long?,
    private val origin: Int
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    companion object {
        const val ORIGIN_WAIT_FOR_RIDE = 1
        const val ORIGIN_IN_RIDE = 0
    }

    /**
     * Any origin other than the two constants maps to "none".
     */
    private fun originLabel(origin: Int): String {
        return when (origin) {
            ORIGIN_IN_RIDE -> "in_ride"
            ORIGIN_WAIT_FOR_RIDE -> "wait_for_ride"
            else -> "none"
        }
    }

    override fun getName(): String = "share_my_ride_click"

    override val parameters: HashMap<String, String>
        get() {
            // The map is built again on each read, and a null rideId leaves out ride_id, so rideId
            // 42 with origin 1 gives ride_id=42 and origin=wait_for_ride.
            return hashMapOf<String, String>().apply {
                rideId?.let { put("ride_id", it.toString()) }
                put("origin", originLabel(origin))
            }
        }
}
