package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A feedback option the rider can tick after a ride.
 */
data class RideLabel(
    @JsonProperty("id") val id: String? = null,
    @JsonProperty("text") val text: String? = null,
) : Serializable
