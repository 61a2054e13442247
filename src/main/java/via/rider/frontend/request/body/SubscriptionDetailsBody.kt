/*
 * Holds the four fields of a pass-details lookup, which Jackson writes as one JSON object under
 * the getter-annotated keys. Only subscriptionId must be non-null.
 */
package via.rider.frontend.request.body

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo

data class SubscriptionDetailsBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("subscription_id") val subscriptionId: String,
)
