package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The follow-up question the server asks after a rating, with the labels the rider can choose.
 */
data class RideFeedbackOptions(
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("options") val options: List<RideLabel>? = null,
) : Serializable
