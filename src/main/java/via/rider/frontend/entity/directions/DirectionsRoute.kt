/*
 * A directions route; legs stays null when the JSON has none.
 */
package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty

data class DirectionsRoute(
    @JsonProperty("legs") val legs: List<DirectionsLeg>? = null,
)
