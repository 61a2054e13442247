package via.rider.frontend.entity.rider

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The rider's ride credit, as a number in the city's currency and as text to show.
 */
data class AccountBalance(
    @JsonProperty("balance_ride_credit") val balanceRideCredit: Double? = null,
    @JsonProperty("balance_as_string") val balanceAsString: String? = null,
) : Serializable
