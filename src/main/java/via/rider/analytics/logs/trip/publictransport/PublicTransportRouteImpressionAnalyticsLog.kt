/*
 * Builds the public_transport_route_impression navigation event from a proposal's legs and ticket
 * option.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent

class PublicTransportRouteImpressionAnalyticsLog(
    numberOfLegs: Int,
    legTypes: List<String>,
    proposalId: Long?,
    proposalUuid: String?,
    canBuyTicket: Boolean,
) : AnalyticsEvent() {

    init {
        addParameter("legs_count", numberOfLegs.toString())
        // Leg types join with commas, e.g. walk and bus give walk,bus; an empty list sends an
        // empty string.
        addParameter("leg_types", legTypes.joinToString(","))
        addParameter("proposal_id", proposalId?.toString())
        addParameter("proposal_uuid", proposalUuid)
        addParameter("can_buy_ticket", canBuyTicket.toString())
    }

    override fun getName(): String = "public_transport_route_impression"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
