package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import java.io.Serializable

/**
 * A stop drawn on a line's route; the current stop gets its own icon.
 */
data class StopPoint(
    @JsonProperty("location") val location: ViaLatLng? = null,
    @JsonProperty("is_current_stop") val isCurrentStop: Boolean = false,
) : Serializable
