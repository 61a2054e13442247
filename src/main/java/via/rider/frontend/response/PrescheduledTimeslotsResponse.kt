package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.timeslots.Timeslot
import via.rider.infra.frontend.response.BaseResponse

/**
 * The timeslots of one timeslot method, with the booking types they can be booked as and how many
 * days ahead a ride can repeat (absent where recurring rides are not offered).
 */
data class PrescheduledTimeslotsResponse(
    @JsonProperty("booking_types") val bookingTypes: List<String>? = null,
    @JsonProperty("days_ahead_to_prevent_recurring_rides") val daysAheadToPreventRecurringRides: Int? = null,
    @JsonProperty("timeslots") val timeslots: List<Timeslot>? = null,
) : BaseResponse()
