/*
 * Analytics event for a selected proposal, sent only under analytics consent, whose parameters
 * join the rider's data and the selection's data into one map.
 */
package via.rider.features.proposal.analytics

import via.rider.analytics.AnalyticsEvent
import via.rider.statemachine.analytics.events.proposal.ProposalSelectionAnalyticsData
import via.rider.statemachine.analytics.events.proposal.ProposalUserAnalyticsData
import via.sdk.consentmanager.ConsentType

class ProposalSelectedAnalyticsEvent(
    private val userData: ProposalUserAnalyticsData,
    private val selectionData: ProposalSelectionAnalyticsData,
) : AnalyticsEvent(consentTypes = hashSetOf(ConsentType.ANALYTICS)) {

    override fun getName(): String = "proposal_selected"

    /**
     * On a shared key the selection's value wins, because map plus keeps the right operand's
     * entry.
     */
    override val parameters: HashMap<String, String>
        get() = HashMap(userData.toParameters() + selectionData.toParameters())
}
