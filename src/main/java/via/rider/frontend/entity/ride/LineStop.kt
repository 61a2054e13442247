package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * A stop of a transit line with the stretch of line that leads to it.
 */
data class LineStop(
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("location") val location: ViaLatLng? = null,
    @JsonProperty("is_current_stop") val isCurrentStop: Boolean? = null,
    @JsonProperty("polyline") val polyline: List<ViaLatLng>? = null,
) : Serializable {

    fun toStopPoint(): StopPoint = StopPoint(location, isCurrentStop == true)
}
