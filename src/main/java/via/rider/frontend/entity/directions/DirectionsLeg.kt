/*
 * One route leg; steps default to an empty list when the JSON has none.
 */
package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty

data class DirectionsLeg(
    @JsonProperty("steps") val steps: List<DirectionsStep> = emptyList(),
)
