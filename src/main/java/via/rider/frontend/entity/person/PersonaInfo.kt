package via.rider.frontend.entity.person

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * One of the rider's profiles (personas) and the payment method it pays with by default.
 */
data class PersonaInfo(
    @JsonProperty("persona_id") val personaId: Long? = null,
    @JsonProperty("persona_type") val personaType: PersonaType? = null,
    @JsonProperty("default_payment_method_id") val defaultPaymentMethodId: String? = null,
) : Serializable
