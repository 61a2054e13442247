/*
 * Holds the assigned driver's name, split into an optional first and last part; each field is null
 * when the server omits it.
 */
package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The driver assigned to a ride.
 */
data class DriverInfo(
    @JsonProperty("name") val name: DriverName? = null,
) : Serializable

data class DriverName(
    @JsonProperty("first_name") val firstName: String? = null,
    @JsonProperty("last_name") val lastName: String? = null,
) : Serializable
