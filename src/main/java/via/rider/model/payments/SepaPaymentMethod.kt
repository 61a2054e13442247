package via.rider.model.payments

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A SEPA direct debit mandate as the rider entered it; sent to the server as JSON.
 */
data class SepaPaymentMethod(
    @JsonProperty("iban") val iban: String,
    @JsonProperty("owner_name") val ownerName: String,
    @JsonProperty("email") val email: String,
    @JsonProperty("street") val street: String?,
    @JsonProperty("apartment") val apartment: String?,
    @JsonProperty("city") val city: String?,
    @JsonProperty("country_code") val countryCode: String?,
    @JsonProperty("zipcode") val zipcode: String?,
)
