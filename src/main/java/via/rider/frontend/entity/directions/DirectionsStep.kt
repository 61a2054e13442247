package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng

/**
 * One step of a walking route from the directions service.
 */
data class DirectionsStep(
    @JsonProperty("start_loc") val startLoc: ViaLatLng? = null,
    @JsonProperty("end_loc") val endLoc: ViaLatLng? = null,
    @JsonProperty("encoded_polyline") val encodedPolyline: EncodedPolyline? = null,
)
