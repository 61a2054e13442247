/*
 * Holds a JSON-mapped active flag and a proposal agreement id for additional consent.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

data class AdditionalConsentRequired(
    @JsonProperty("is_active")
    val isActive: Boolean,
    @JsonProperty("proposal_agreement_id")
    val proposalAgreementId: String,
)
