package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * A vertex of the van's route.
 */
data class RoutePoint(
    @JsonProperty("lat_lng") val latLng: ViaLatLng? = null,
) : Serializable
