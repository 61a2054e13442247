/*
 * Sends the rider, the city, the client details and an optional sub_services list; both the list
 * and its entries may be null. The useRetryPolicy flag never reaches the body, and it only decides
 * in init whether to set a retry policy.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.RetryPolicy
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The app configuration for a city; with useRetryPolicy it is retried by RetryPolicy.DEFAULT.
 */
class GetRiderConfigurationRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("sub_services") val subServices: List<String?>?,
    responseListener: ResponseListener<GetRiderConfigurationResponse>?,
    errorListener: ErrorListener?,
    useRetryPolicy: Boolean,
) : BaseRequest<GetRiderConfigurationResponse>(GetRiderConfigurationResponse::class.java, responseListener, errorListener) {
    override val path: String = "/account/rider/configuration"

    /**
     * When the flag is false, no retry policy is set here, so the request keeps whatever policy
     * BaseRequest gives it.
     */
    init {
        if (useRetryPolicy) {
            setRetryPolicy(RetryPolicy.DEFAULT)
        }
    }
}
