/*
 * Carries the fields of one timetable lookup for a public transport stop, answered as a
 * PublicTransportTimetableResponse. timestamp is the only non-null property and so is always set.
 * The stop id, its location and the walk time may each be null. Properties go out under the JSON
 * keys in their getter annotations, and the listeners only pass through to BaseRequest.
 */
package via.rider.frontend.request

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.PublicTransportTimetableResponse
import via.rider.infra.frontend.BaseRequest
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * The departures at a public transport stop from a time on (epoch seconds); walkingTimeToWlp is
 * the walk to the stop in seconds.
 */
class PublicTransportTimetableRequest(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long?,
    @get:JsonProperty("client_details") val clientDetails: ClientInfo?,
    @get:JsonProperty("external_id") val externalId: String?,
    @get:JsonProperty("location") val location: ViaLatLng?,
    @get:JsonProperty("timestamp") val timestamp: Long,
    @get:JsonProperty("walking_time_to_wlp") val walkingTimeToWlp: Long?,
    responseListener: ResponseListener<PublicTransportTimetableResponse>?,
    errorListener: ErrorListener?,
) : BaseRequest<PublicTransportTimetableResponse>(PublicTransportTimetableResponse::class.java, responseListener, errorListener) {
    /**
     * Unlike the /ops calls, this path starts at /public_transit, and BaseRequest builds the call
     * from it.
     */
    override val path: String = "/public_transit/timetable/get"
}
