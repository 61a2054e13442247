/*
 * Builds map request bodies for three ProposalsApi calls and runs each through one ApiRequests
 * instance. Each result or error comes back through the given listeners on the main thread. The
 * two timeslot calls share body(), which sends origin and destination as lat/lng points with a
 * null address. The scheduled-rides call sends only the rider, city and client details.
 */
package via.rider.repository

import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.clientinfo.ClientInfo
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.GetPrescheduledRidesResponse
import via.rider.frontend.response.PrescheduledTimeslotsResponse
import via.rider.frontend.response.TimeslotsMethodsResponse
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener

/**
 * Asks the server when a ride between two points can be pre-scheduled, and which scheduled rides the rider booked.
 */
class PrescheduleRepository(private val proposalsApi: ProposalsApi) {
    /**
     * One scope per repository. Every request launches under the same SupervisorJob, so one
     * failing call does not cancel the others.
     */
    private val requests = ApiRequests()

    /**
     * The timeslots of one method; a null method asks for the service's default.
     */
    fun requestTimeslots(
        whoAmI: WhoAmI?,
        cityId: Long?,
        clientDetails: ClientInfo?,
        originLatLng: ViaLatLng?,
        destinationLatLng: ViaLatLng?,
        timeslotMethod: String?,
        listener: ResponseListener<PrescheduledTimeslotsResponse>,
        errorListener: ErrorListener,
    ) {
        // Adding the pair to the shared body includes the "timeslot_method" key even when the
        // method is null.
        val body = body(whoAmI, cityId, clientDetails, originLatLng, destinationLatLng) + ("timeslot_method" to timeslotMethod)
        requests.send(listener, errorListener) { proposalsApi.getTimeslots(body) }
    }

    fun requestTimeslotsMethods(
        whoAmI: WhoAmI?,
        cityId: Long?,
        clientDetails: ClientInfo?,
        originLatLng: ViaLatLng?,
        destinationLatLng: ViaLatLng?,
        listener: ResponseListener<TimeslotsMethodsResponse>,
        errorListener: ErrorListener,
    ) {
        val body = body(whoAmI, cityId, clientDetails, originLatLng, destinationLatLng)
        // The same body as requestTimeslots, without the "timeslot_method" key.
        requests.send(listener, errorListener) { proposalsApi.getTimeslotsMethods(body) }
    }

    /**
     * The rider's booked scheduled rides.
     */
    fun requestPrescheduledRides(
        whoAmI: WhoAmI?,
        cityId: Long?,
        clientDetails: ClientInfo?,
        listener: ResponseListener<GetPrescheduledRidesResponse>,
        errorListener: ErrorListener,
    ) {
        val body = mapOf("whos_asking" to whoAmI, "city_id" to cityId, "client_details" to clientDetails)
        requests.send(listener, errorListener) { proposalsApi.getPrescheduledRides(body) }
    }

    private fun body(
        whoAmI: WhoAmI?,
        cityId: Long?,
        clientDetails: ClientInfo?,
        originLatLng: ViaLatLng?,
        destinationLatLng: ViaLatLng?,
    ): Map<String, Any?> = mapOf(
        "whos_asking" to whoAmI,
        "city_id" to cityId,
        "client_details" to clientDetails,
        "origin" to ApiRequests.location(originLatLng, null),
        "destination" to ApiRequests.location(destinationLatLng, null),
    )
}
