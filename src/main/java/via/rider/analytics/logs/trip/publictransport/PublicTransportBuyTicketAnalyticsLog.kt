/*
 * Builds the public_transport_buy_ticket event of type Transaction from the rider's choice on a
 * proposal's ticket offer.
 */
package via.rider.analytics.logs.trip.publictransport

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent

/**
 * The rider answered the ticket offer of a public transport proposal.
 */
class PublicTransportBuyTicketAnalyticsLog(
    isBuyTicket: Boolean,
    proposalUuid: String?,
    numberOfLegs: Int,
    buttonText: String?,
) : AnalyticsEvent() {

    init {
        // Always present as true or false; proposal_uuid and button_text are left out when null.
        addParameter("buy_ticket", isBuyTicket.toString())
        addParameter("proposal_uuid", proposalUuid)
        addParameter("legs_count", numberOfLegs.toString())
        addParameter("button_text", buttonText)
    }

    override fun getName(): String = "public_transport_buy_ticket"

    override fun getType(): String = MParticle.EventType.Transaction.toString()
}
