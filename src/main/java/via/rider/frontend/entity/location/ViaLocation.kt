package via.rider.frontend.entity.location

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A place the server names: its point and how it is described to the rider.
 */
data class ViaLocation(
    @JsonProperty("latlng") val latlng: ViaLatLng = ViaLatLng(),
    @JsonProperty("description") val description: String? = null,
    @JsonProperty("short_description") val shortDescription: String? = null,
) : Serializable
