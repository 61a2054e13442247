package via.rider.features.proposal_terms_and_conditions.repository

import via.rider.repository.CredentialsRepository

/**
 * Records that the rider accepted a provider's agreement for one of its proposal options.
 */
class ProposalTermsAndConditionsRepository(
    private val api: ProposalTermsAndConditionsApi,
    private val credentialsRepository: CredentialsRepository,
) {
    suspend fun acceptTermsAndConditions(proposalOptionsId: String, agreementId: String): Result<Unit> = runCatching {
        api.acceptAgreement(
            AcceptAgreementRequestBody(credentialsRepository.getCredentials().orElse(null), proposalOptionsId, agreementId)
        )
    }
}
