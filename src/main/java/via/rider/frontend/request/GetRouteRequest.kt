/*
 * Carries the fields of one route lookup, answered as a GetRouteResponse. Only routeId is
 * non-null. Each property is written under the JSON key in its getter annotation. The listeners
 * are plain parameters handed to BaseRequest, so they add no key.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.GetRouteResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The van route with the given id.
 */
class GetRouteRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("route_id") val routeId: String,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    responseListener: ResponseListener<GetRouteResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<GetRouteResponse>(GetRouteResponse::class.java, responseListener, errorListener) {
    /**
     * Nothing here overrides createHttpRequest, so BaseRequest builds the call with this path.
     */
    override val path: String = "/ops/rider/route/get"
}
