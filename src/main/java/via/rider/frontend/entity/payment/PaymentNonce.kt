package via.rider.frontend.entity.payment

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A one-time token from the payment provider that authorizes a charge, with the method it was
 * made for.
 */
data class PaymentNonce @JvmOverloads constructor(
    @JsonProperty("nonce") val nonce: String,
    @JsonProperty("payment_method_type") val paymentMethodType: PaymentMethodType? = null,
    @JsonProperty("provider_type") val providerType: PaymentProviderType? = null,
) : Serializable
