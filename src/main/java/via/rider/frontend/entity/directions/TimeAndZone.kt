package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.ride.TimeDisplayType
import java.io.Serializable

/**
 * A point in time (epoch milliseconds) with the time zone it is shown in.
 */
data class TimeAndZone(
    @JsonProperty("timestamp") val timestamp: Long? = null,
    @JsonProperty("timezone") val timezone: String? = null,
    @JsonProperty("time_display_type") val timeDisplayType: TimeDisplayType? = null,
) : Serializable
