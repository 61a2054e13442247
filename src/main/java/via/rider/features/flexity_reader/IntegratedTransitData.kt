/*
 * Groups the allowed-legs ids with an intermodal type string; both are non-null in the Kotlin
 * model.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

data class IntegratedTransitData(
    @JsonProperty("integrated_transit_allowed_legs_type")
    val integratedTransitAllowedLegsType: IntegratedTransitAllowedLegsType,
    @JsonProperty("intermodal_type")
    val intermodalType: String,
)
