/*
 * Asks which city serves a location, sending the location, the previous city, the client and the
 * rider under snake_case keys. Unlike the other requests shown, its caller sets a timeout for each
 * request.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.GetCityResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The city serving a location; currentCityId is the city the app had before.
 */
class GetCityRequest(
    @get:JsonProperty("location") val location: ViaLatLng,
    @get:JsonProperty("current_city_id") val currentCityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    timeoutMillis: Long,
    responseListener: ResponseListener<GetCityResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<GetCityResponse>(GetCityResponse::class.java, responseListener, errorListener) {
    /**
     * The server path for this call.
     */
    override val path: String = "/ops/rider/city/get"

    /**
     * Init blocks run after BaseRequest's constructor, so this value replaces any timeout the base
     * set. timeoutMillis has no getter here.
     */
    init {
        this.timeoutMillis = timeoutMillis
    }
}
