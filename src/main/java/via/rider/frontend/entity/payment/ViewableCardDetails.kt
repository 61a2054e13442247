package via.rider.frontend.entity.payment

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The parts of a card that may be shown: its name (e.g. "Visa") and last four digits.
 */
data class ViewableCardDetails(
    @get:JvmName("getCCName")
    @get:JsonProperty("cc_name")
    @JsonProperty("cc_name") val ccName: String? = null,
    @JsonProperty("last_four_digits") val lastFourDigits: String? = null,
) : Serializable
