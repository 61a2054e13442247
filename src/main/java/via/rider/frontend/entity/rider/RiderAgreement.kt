package via.rider.frontend.entity.rider

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * An agreement the rider accepted.
 */
data class RiderAgreement(
    @JsonProperty("agreement_id") val agreementId: String? = null,
)
