/*
 * Outcome of the agreement check: either nothing to accept, or the model the acceptance screen
 * displays.
 */
package via.rider.features.proposal_terms_and_conditions.usecase

import via.rider.features.proposal_terms_and_conditions.model.ProposalTermsAndConditionsModel

sealed class ShouldAcceptResult {
    object NotRequired : ShouldAcceptResult()
    data class AgreementRequired(
        val proposalTermsAndConditionsModel: ProposalTermsAndConditionsModel
    ) : ShouldAcceptResult()
}
