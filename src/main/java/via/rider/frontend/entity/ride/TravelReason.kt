package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A reason for travel the rider can give when booking.
 */
data class TravelReason(
    @JsonProperty("travel_reason_id") val travelReasonId: Long? = null,
    @JsonProperty("travel_reason_text") val travelReasonText: String = "",
) : Serializable
