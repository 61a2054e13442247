package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng

/**
 * One step of a walking route from the directions service.
 */
data class DirectionsStep(
    @JsonProperty("start_location") val startLoc: ViaLatLng? = null,
    @JsonProperty("end_location") val endLoc: ViaLatLng? = null,
    @JsonProperty("polyline") val encodedPolyline: EncodedPolyline? = null,
)
