package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A rider agreement from the advanced settings.
 */
data class AgreementData(
    @JsonProperty("agreement_id")
    val agreementId: String,
    @JsonProperty("agreement_title")
    val agreementTitle: String? = null,
    @JsonProperty("agreement_url")
    val agreementUrl: String? = null,
)
