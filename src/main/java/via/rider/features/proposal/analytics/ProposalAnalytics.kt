package via.rider.features.proposal.analytics

import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * Reports that a proposal of a third-party option was booked as the given ride.
 */
class ProposalAnalytics(
    private val proposalId: String,
    private val bookingRideId: String?,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "proposal_booked"

    override val parameters: HashMap<String, String>
        get() = hashMapOf<String, String>().apply {
            put("proposal_id", proposalId)
            bookingRideId?.let { put("booking_ride_id", it) }
        }

    fun report() = send()
}
