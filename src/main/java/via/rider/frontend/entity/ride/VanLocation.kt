package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * Where the van is and which way it heads, in degrees from north.
 */
data class VanLocation(
    @JsonProperty("latlng") val latlng: ViaLatLng = ViaLatLng(),
    @JsonProperty("bearing") val bearing: Float = 0f,
) : Serializable
