/*
 * Maps the JSON array of external ride type names into a list.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

data class ExternalProviderData(
    @JsonProperty("lyft_modes_ride_types")
    val lyftModesRideTypes: List<String>,
)
