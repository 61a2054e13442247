package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * The live position of the transit vehicle serving a leg, with its remaining route.
 */
data class LiveVehicleData(
    @JsonProperty("location") val location: ViaLatLng? = null,
    @JsonProperty("polyline") val polyline: List<ViaLatLng>? = null,
    @JsonProperty("eta") val eta: TimeAndZone? = null,
    @JsonProperty("is_stale") val isStale: Boolean = false,
) : Serializable
