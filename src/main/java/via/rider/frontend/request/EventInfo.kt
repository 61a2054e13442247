/*
 * Carries an optional id and accepted rider agreement, each read and written by Jackson under its
 * snake_case JSON name.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty

import via.rider.frontend.entity.rider.RiderAgreement

data class EventInfo @JvmOverloads constructor(
    @JsonProperty("id") @get:JsonProperty("id") val id: String? = null,
    @JsonProperty("accepted_agreements") @get:JsonProperty("accepted_agreements") val acceptAgreements: RiderAgreement? = null
)
