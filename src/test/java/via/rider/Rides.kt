package via.rider

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import via.rider.activities.MapActivity
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.features.timeslots.clickBookRide
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.managers.HeartBeatManagerKT
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload

/** A ride booked from the map: its offer's uuid and the last heartbeat. */
class BookedRide(val proposalUuid: String, val heartBeat: HeartBeatResponse)

/**
 * Books the offer listed on the map that [controller] runs (see [startAtProposals]) with its book button: the
 * searching-for-driver screen opens over the map and closes once the ride is accepted. Then sends heartbeats until
 * the ride has [status].
 */
fun bookRide(controller: ActivityController<MapActivity>, status: RideStatus): BookedRide {
    val map = controller.get()
    runUntil { clickBookRide(map) }
    runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
    val payload = TripStateMachine.getInstance().state.payload as ProposalStatePayload
    val uuid = payload.selectedProposalContainer!!.proposal.proposalUUID!!
    controller.pause()
    val searching = Robolectric.buildActivity(SearchingForDriverActivity::class.java, shadowOf(map).nextStartedActivity).setup()
    runUntil { searching.get().isFinishing }
    searching.pause().stop().destroy()
    controller.resume()
    var last = HeartBeatManagerKT.getInstance().lastHeartBeat()
    while (last?.currentRideDetails?.rideStatus != status) {
        last = heartBeat()
        checkNotNull(last.currentRideDetails) { "the ride ended before it was $status" }
    }
    return BookedRide(uuid, last!!)
}

/** One heartbeat of the signed-in rider, published to the app's heartbeat flow. */
fun heartBeat(): HeartBeatResponse {
    var got: HeartBeatResponse? = null
    HeartBeatManagerKT.getInstance().sendHeartBeat(0, true, RequestFailureInvestigation(BookedRide::class.java, "test")) { got = it }
    idleUntil { got != null }
    return got!!
}
