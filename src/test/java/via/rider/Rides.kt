package via.rider

import kotlinx.coroutines.runBlocking
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.managers.HeartBeatManagerKT
import via.rider.repository.ProposalsApi
import via.rider.repository.repository.RepositoriesContainer

/** A ride booked through the app's proposal requests: its offer's uuid and the last heartbeat. */
class BookedRide(val proposalUuid: String, val heartBeat: HeartBeatResponse)

/**
 * Signs [riderId] in, books a ride from Union Station to Saint Louis University and sends heartbeats until the ride
 * has [status].
 */
fun bookRide(riderId: Long, status: RideStatus): BookedRide {
    RepositoriesContainer.getInstance().credentialsRepository.saveCredentials(WhoAmI(riderId, "token"))
    val api = AppContainer.getInstance().retrofit.create(ProposalsApi::class.java)
    val who = mapOf("id" to riderId, "auth_token" to "token")
    val uuid = runBlocking {
        api.getProposals(
            mapOf(
                "whos_asking" to who, "city_id" to -1,
                "origin" to mapOf("lat" to 38.6290, "lng" to -90.2079),
                "destination" to mapOf("lat" to 38.6365, "lng" to -90.2339),
            ),
        ).proposal!!.proposalUUID
    }
    runBlocking { api.acceptProposal(mapOf("whos_asking" to who, "city_id" to -1, "proposal_uuid" to uuid)) }
    var last: HeartBeatResponse? = null
    while (last?.currentRideDetails?.rideStatus != status) {
        last = heartBeat()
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
