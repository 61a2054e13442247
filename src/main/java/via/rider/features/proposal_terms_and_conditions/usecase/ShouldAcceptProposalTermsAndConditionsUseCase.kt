/*
 * Decides whether the rider must accept a proposal option's agreement before taking a selected
 * ride proposal. shouldAcceptAgreement follows a chain of lookups: from the proposal's third-party
 * leg, to a proposal option in the cached authenticated config, then to that option's rider
 * agreement, then to the account's accepted agreements. A missing leg ID, config, option or
 * agreement record ends in NotRequired. A missing or empty list of accepted agreements ends in
 * AgreementRequired, which carries the display model.
 */
package via.rider.features.proposal_terms_and_conditions.usecase

import via.rider.account.data_manager.AccountManager
import via.rider.features.flexity_reader.AgreementData
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.features.flexity_reader.ProposalOption
import via.rider.features.proposal_terms_and_conditions.model.ProposalTermsAndConditionsModel
import via.rider.frontend.entity.ride.RideProposal
import via.rider.frontend.response.GetAccountResponse
import via.rider.infra.logging.ViaLogger

class ShouldAcceptProposalTermsAndConditionsUseCase(
    private val flexityReaderConfigRepository: FlexityReaderConfigRepository,
    private val accountManager: AccountManager,
) {

    private val logger = ViaLogger.getLogger(ShouldAcceptProposalTermsAndConditionsUseCase::class.java)

    /**
     * Combines the option's IDs, titles, links and logo with the agreement's title and URL. The
     * prescheduled ride ID is turned into a string, or stays null when the ride has none.
     */
    private fun buildAgreementRequired(
        riderAgreement: AgreementData,
        proposalOption: ProposalOption,
        prescheduledRideId: Long?,
    ): ShouldAcceptResult.AgreementRequired {
        val proposalTermsAndConditionsModel = ProposalTermsAndConditionsModel(
            proposalOptionsId = proposalOption.proposalOptionsId,
            agreementId = proposalOption.agreement.agreementId,
            optionTitle = proposalOption.optionTitle,
            optionUrl = proposalOption.optionUrl,
            logoUrl = proposalOption.proposalOptionsLogoUrl,
            agreementTitle = riderAgreement.agreementTitle,
            agreementUrl = riderAgreement.agreementUrl,
            prescheduledRideId = prescheduledRideId?.toString(),
        )
        return ShouldAcceptResult.AgreementRequired(proposalTermsAndConditionsModel)
    }

    suspend fun shouldAcceptAgreement(selectedProposal: RideProposal): ShouldAcceptResult {

        // Only proposals whose type equals the third-party literal can need an agreement, so every
        // other type skips all later lookups.
        if (selectedProposal.proposalType != "third_party") {
            return ShouldAcceptResult.NotRequired
        }

        // Takes the options ID from the first leg that reports a third-party type. If there is no
        // legs preview or no such leg, the ID is null.
        val proposalOptionsId = selectedProposal.rideInfo.legsPreview?.firstOrNull { it.isThirdPartyType() }?.proposalOptionsId

        if (proposalOptionsId == null) {
            logger.error("proposal options ID is null for proposal of type ${selectedProposal.proposalType}")
            return ShouldAcceptResult.NotRequired
        }

        // A failure to read the cached config is logged and treated as no agreement needed, so the
        // ride flow is not blocked.
        val flexityConfig = try {
            flexityReaderConfigRepository.getCachedConfig().flexityReaderConfigAuthenticated
        } catch (e: Exception) {
            logger.error("failed to obtain flexity config", e)
            return ShouldAcceptResult.NotRequired
        }

        // Options IDs are compared ignoring case, so a leg's "ABC" matches a config option "abc".
        // An option unknown to the config needs no agreement.
        val proposalOption = flexityConfig.proposalOptions.find {
            it.proposalOptionsId.equals(proposalOptionsId, ignoreCase = true)
        }

        if (proposalOption == null) {
            return ShouldAcceptResult.NotRequired
        }

        if (!proposalOption.agreement.isRequired) {
            return ShouldAcceptResult.NotRequired
        }

        val agreementId = proposalOption.agreement.agreementId
        // Agreement IDs are matched exactly, unlike the options ID lookups.
        val riderAgreement = flexityConfig.riderAgreements.find { it.agreementId == agreementId }

        if (riderAgreement == null) {
            logger.error("no agreement data for agreement ID ${agreementId}")
            return ShouldAcceptResult.NotRequired
        }

        // When there is no account, or the account lists no accepted option agreements, acceptance
        // is required.
        val account = accountManager.data.value as GetAccountResponse?

        if (account?.acceptedAgreements?.proposalOptionsAgreements.isNullOrEmpty()) {
            return buildAgreementRequired(
                riderAgreement,
                proposalOption,
                prescheduledRideId = selectedProposal.prescheduledRideId,
            )
        }

        // Collects the agreement IDs accepted under this options ID, matched ignoring case. If no
        // entry matches, the list is empty and the check below returns AgreementRequired.
        val acceptedProposalOptionIds = account?.acceptedAgreements?.proposalOptionsAgreements?.find {
            it.proposalOptionsId.equals(proposalOptionsId, ignoreCase = true)
        }?.agreements?.map { it.agreementId } ?: listOf()

        // Only the exact agreement ID from the config counts; acceptance of another agreement
        // under the same option does not.
        if (acceptedProposalOptionIds.contains(agreementId)) {
            return ShouldAcceptResult.NotRequired
        } else {
            return buildAgreementRequired(
                riderAgreement,
                proposalOption,
                prescheduledRideId = selectedProposal.prescheduledRideId,
            )
        }
    }
}
