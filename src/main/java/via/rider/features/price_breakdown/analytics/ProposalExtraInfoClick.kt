/*
 * Analytics event for opening a proposal's price breakdown, sent as a Navigation event under
 * analytics consent with the rider id, amount and supplier added as parameters.
 */
package via.rider.features.price_breakdown.analytics

import com.mparticle.MParticle
import via.rider.analytics.AnalyticsEvent
import via.sdk.consentmanager.ConsentType

/**
 * The rider opened the price breakdown of a proposal.
 */
class ProposalExtraInfoClick(
    riderId: Long,
    amount: String?,
    supplier: String?,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    init {
        addParameter("rider_id", riderId.toString())
        addParameter("amount", amount)
        addParameter("supplier", supplier)
    }

    override fun getName(): String = "proposal_extra_info_click"

    override fun getType(): String = MParticle.EventType.Navigation.toString()
}
