package via.rider.frontend.entity.payment

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * One of the rider's saved payment methods, with what may be shown of it.
 */
data class PaymentMethodDetails(
    @JsonProperty("payment_method_id") val paymentMethodId: String? = null,
    @JsonProperty("payment_method_type") val paymentMethodType: PaymentMethodType? = null,
    @JsonProperty("small_icon_url") val smallIconUrl: String? = null,
    @JsonProperty("viewable_card_details") val viewableCardDetails: ViewableCardDetails? = null,
) : Serializable
