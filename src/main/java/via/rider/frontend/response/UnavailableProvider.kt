package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import via.rider.frontend.entity.ride.RideSupplier

/**
 * A kind of ride that cannot be offered for the asked trip, with the reason to show.
 */
data class UnavailableProvider(
    @JsonProperty("ride_supplier") val rideSupplier: RideSupplier? = null,
    @JsonProperty("proposal_type") val proposalType: String? = null,
    @JsonProperty("message") val message: String? = null,
) : Serializable
