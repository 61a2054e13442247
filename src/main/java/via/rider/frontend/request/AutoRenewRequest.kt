/*
 * Carries the rider, city and client details together with the new auto-renew flag. The annotated
 * getters give the snake_case JSON keys. The listeners are only handed on to BaseRequest, which is
 * told to read the answer as SetAutoRenewResponse.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.SetAutoRenewResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Turns the automatic renewal of the rider's subscription on or off.
 */
class AutoRenewRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("auto_renew") val autoRenew: Boolean,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    responseListener: ResponseListener<SetAutoRenewResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<SetAutoRenewResponse>(SetAutoRenewResponse::class.java, responseListener, errorListener) {
    /**
     * The server path for this call.
     */
    override val path: String = "/ops/rider/subscription/auto_renew/set"
}
