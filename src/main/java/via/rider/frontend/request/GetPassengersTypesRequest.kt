/*
 * Sends the rider, the city and the client details under snake_case keys. The answer is parsed as
 * GetPassengersTypesResponse, and both listeners go only to BaseRequest.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.GetPassengersTypesResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The kinds of passengers and items the rider may bring in a city, with the limits on them.
 */
class GetPassengersTypesRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    responseListener: ResponseListener<GetPassengersTypesResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<GetPassengersTypesResponse>(GetPassengersTypesResponse::class.java, responseListener, errorListener) {
    /**
     * The server path for this call.
     */
    override val path: String = "/rider/trip/plusonetypes/get"
}
