/*
 * Carries the fields of one share-settings lookup for a city, answered as a
 * GetShareConfigurationsResponse. All three body properties are nullable, and each is written
 * under the JSON key in its getter annotation. The listeners only pass through to BaseRequest, so
 * they become no JSON key.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.GetShareConfigurationsResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * How the rider can share the app (referral texts and links) in a city.
 */
class GetShareConfigurationsRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    responseListener: ResponseListener<GetShareConfigurationsResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<GetShareConfigurationsResponse>(GetShareConfigurationsResponse::class.java, responseListener, errorListener) {
    /**
     * BaseRequest's own request building uses this path, since nothing here overrides it.
     */
    override val path: String = "/ops/rider/share_configurations/get"
}
