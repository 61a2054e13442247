package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.frontend.response.BaseResponse

/**
 * The timeslots of one timeslot method, with the booking types they can be booked as.
 */
data class PrescheduledTimeslotsResponse(
    @JsonProperty("booking_types") val bookingTypes: List<String>? = null,
) : BaseResponse()
