package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One line of a multi-leg trip's price summary; the first one is the total.
 */
data class TripPrice(
    @JsonProperty("label") val label: String? = null,
    @JsonProperty("price") val price: String? = null,
    @JsonProperty("description") val description: String? = null,
)
