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
)
