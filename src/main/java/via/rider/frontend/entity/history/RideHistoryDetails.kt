package via.rider.frontend.entity.history

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Details of the ride a payment event belongs to.
 */
data class RideHistoryDetails(
    @JsonProperty("proposal_options_id") val proposalOptionsId: String? = null,
)
