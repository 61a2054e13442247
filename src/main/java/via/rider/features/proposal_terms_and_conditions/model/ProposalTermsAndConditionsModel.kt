package via.rider.features.proposal_terms_and_conditions.model

/**
 * What the third-party terms drawer shows and what accepting them sends.
 */
data class ProposalTermsAndConditionsModel(
    val proposalOptionsId: String,
    val agreementId: String,
    val optionTitle: String?,
    val optionUrl: String?,
    val logoUrl: String?,
    val agreementTitle: String?,
    val agreementUrl: String?,
    val prescheduledRideId: String?,
)
