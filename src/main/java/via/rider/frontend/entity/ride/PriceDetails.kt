package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Why a proposal's price differs from the usual one, as text to show.
 */
data class PriceDetails(
    @JsonProperty("price_change_reason_text") val priceChangeReasonText: String? = null,
) : Serializable
