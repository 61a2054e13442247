package via.rider.frontend.entity.purchase

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A pass the rider can buy: its price in cents, how many days it lasts, and the texts shown when
 * choosing and confirming it.
 */
data class SubscriptionPurchaseOption(
    @JsonProperty("id") val id: Int? = null,
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("term_days") val termDays: Int? = null,
    @JsonProperty("amount_to_pay_in_cents") val amountToPayInCents: Int = 0,
    @JsonProperty("currency") val currency: String? = null,
    @JsonProperty("includes_tax") val includesTax: Boolean = false,
    @JsonProperty("option_explanation") val optionExplanation: String? = null,
    @JsonProperty("option_confirmation") val optionConfirmation: String? = null,
) : Serializable
