package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.frontend.response.BaseResponse

/**
 * The ways the server offers timeslots for a prescheduled ride, e.g. "pickup" or "dropoff".
 */
data class TimeslotsMethodsResponse(
    @JsonProperty("methods") val methods: List<String>? = null,
) : BaseResponse()
