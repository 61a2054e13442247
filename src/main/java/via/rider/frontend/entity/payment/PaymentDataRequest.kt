package via.rider.frontend.entity.payment

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * What the app sends when it asks the server for a payment provider's client data. returnUrl is
 * where the provider's redirect (e.g. PayPal) comes back to.
 */
data class PaymentDataRequest(
    @JsonProperty("email") val email: String?,
    @JsonProperty("payment_method_id") val paymentMethodId: String?,
    @JsonProperty("return_url") val returnUrl: String?,
)
