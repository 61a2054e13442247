package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import via.rider.frontend.entity.ride.RideProposal
import via.rider.infra.frontend.response.BaseResponse

/**
 * The rides offered for a prescheduled trip: the proposal for the asked time and the alternatives.
 */
data class ValidatePrescheduledRideResponse(
    @JsonProperty("uuid") val uuid: String? = null,
    @JsonProperty("proposal") val proposal: RideProposal? = null,
    @JsonProperty("proposals") val proposals: List<RideProposal>? = null,
    @JsonProperty("pricing_message") val pricingMessage: String? = null,
    @JsonProperty("unavailable_providers") val unavailableProviders: List<UnavailableProvider>? = null,
    @JsonProperty("request_id") val requestId: String? = null,
    @JsonProperty("header_text") val headerText: String? = null,
    @JsonProperty("cost_disclaimer") val costDisclaimer: String? = null,
    @JsonProperty("frequency_header") val frequencyHeader: String? = null,
) : BaseResponse(), Serializable
