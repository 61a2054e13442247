package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Points in Google's encoded polyline format.
 */
data class EncodedPolyline(
    @JsonProperty("points") val points: String? = null,
)
