package via.rider.frontend.entity.creditcard

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A credit card's fields encrypted with the payment provider's client key; only the provider can
 * read them.
 */
data class EncryptedCardDetails(
    @JsonProperty("encrypted_number") val encryptedNumber: String?,
    @JsonProperty("encrypted_security_code") val encryptedSecurityCode: String?,
    @JsonProperty("encrypted_expiry_month") val encryptedExpiryMonth: String?,
    @JsonProperty("encrypted_expiry_year") val encryptedExpiryYear: String?,
)
