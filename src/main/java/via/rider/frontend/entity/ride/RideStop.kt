package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLocation
import java.io.Serializable

/**
 * The pickup or drop-off of a ride. etaTime is in epoch seconds.
 */
data class RideStop(
    @JsonProperty("location") val location: ViaLocation? = null,
    @JsonProperty("eta_time") val etaTime: Double? = null,
    @JsonProperty("eta_description") val etaDescription: String? = null,
    @JsonProperty("walking_distance_in_meters") val walkingDistanceInMeters: Int = 0,
) : Serializable
