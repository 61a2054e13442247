/*
 * Asks for a line's data, keyed by line id, city and an optional stop sequence. timestamp is a
 * non-null Long, so every caller must supply a value. Only the annotated getters carry JSON keys;
 * the listeners go to BaseRequest, which parses GetLineInfoResponse.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * A public transport line's stops and path, for the departure at timestamp (epoch seconds) from
 * the stop at stopSequenceInLine.
 */
class GetLineInfoRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("line_id") val lineId: String?,
    @get:JsonProperty("timestamp") val timestamp: Long,
    @get:JsonProperty("stop_sequence_in_line") val stopSequenceInLine: Int?,
    responseListener: ResponseListener<GetLineInfoResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<GetLineInfoResponse>(GetLineInfoResponse::class.java, responseListener, errorListener) {
    /**
     * This path has no "/ops" or "/rider" prefix, unlike most requests shown here.
     */
    override val path: String = "/trip/line/get"
}
