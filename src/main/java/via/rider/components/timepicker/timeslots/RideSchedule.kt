package via.rider.components.timepicker.timeslots

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Date
import via.rider.frontend.entity.ride.recurring.RecurringType

/**
 * The time the rider chose for a ride: the start of the pickup window (null for "now"), its end,
 * and how the ride repeats.
 */
data class RideSchedule(
    @JsonProperty("start_time") val startTime: Date? = null,
    @JsonProperty("end_time") val endTime: Date? = null,
    @JsonProperty("recurring_series_type") val recurringSeriesType: RecurringType? = null,
) : Serializable
