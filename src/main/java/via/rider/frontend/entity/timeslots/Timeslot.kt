package via.rider.frontend.entity.timeslots

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One pickup window a pre-scheduled ride can be booked in (epoch seconds), with its label.
 */
data class Timeslot(
    @JsonProperty("start_ts") val startTs: Long = 0,
    @JsonProperty("end_ts") val endTs: Long = 0,
    @JsonProperty("label") val label: String? = null,
)
