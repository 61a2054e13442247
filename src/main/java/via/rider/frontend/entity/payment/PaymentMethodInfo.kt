package via.rider.frontend.entity.payment

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A payment method the city accepts, with how many of it a rider may hold.
 */
data class PaymentMethodInfo(
    @JsonProperty("payment_method_type") val paymentMethodType: PaymentMethodType? = null,
    @JsonProperty("max_allowed") val maxAllowed: Int? = null,
) : Serializable
