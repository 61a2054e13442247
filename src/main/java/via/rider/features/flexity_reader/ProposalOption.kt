package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A provider's proposal option from the advanced settings; matched by proposalOptionsId.
 */
data class ProposalOption(
    @JsonProperty("proposal_options_id")
    val proposalOptionsId: String,
    @JsonProperty("name")
    val name: String? = null,
    @JsonProperty("icon")
    val icon: String? = null,
    @JsonProperty("attribution_category")
    val attributionCategory: String? = null,
    @JsonProperty("proposal_options_logo_url")
    val proposalOptionsLogoUrl: String? = null,
    @JsonProperty("proposal_id")
    val proposalId: String? = null,
    @JsonProperty("option_title")
    val optionTitle: String? = null,
    @JsonProperty("option_url")
    val optionUrl: String? = null,
    @JsonProperty("agreement")
    val agreement: Agreement = Agreement(),
) {
    /**
     * The agreement a rider must accept before booking this option, when [isRequired].
     */
    data class Agreement(
        @JsonProperty("agreement_id")
        val agreementId: String = "",
        @JsonProperty("is_required")
        val isRequired: Boolean = false,
    )
}
