package via.rider.managers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import via.rider.frontend.entity.ride.HeartBeatStatus
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse

/**
 * The heartbeat as the map screen reads it; backed by [HeartBeatManagerKT].
 */
class HeartBeatManager private constructor(private val heartBeatManager: HeartBeatManagerKT) {

    val rideStatus: RideStatus?
        get() = heartBeatManager.rideStatus

    val lastHeartBeat: HeartBeatResponse?
        get() = heartBeatManager.lastHeartBeat()

    val lastHeartBeatResponse: HeartBeatResponse?
        get() = heartBeatManager.lastHeartBeat()

    /**
     * Whether the rider's location dot is shown: not while riding, when the van is the rider's
     * position.
     */
    val visibilityFlow: Flow<Boolean>
        get() = heartBeatManager.heartBeatFlow
            .map { it?.currentRideDetails?.rideStatus != RideStatus.BOARDED }
            .distinctUntilChanged()

    fun getHeartBeatResponse(): HeartBeatResponse? = heartBeatManager.lastHeartBeat()

    fun heartBeatFlow(): Flow<HeartBeatResponse?> = heartBeatManager.heartBeatFlow

    /**
     * A booked ride still waiting for its driver to be assigned.
     */
    fun isRideScheduled(): Boolean =
        heartBeatManager.lastHeartBeat()?.currentRideDetails?.status == HeartBeatStatus.PENDING_FOR_ASSIGNMENT

    companion object {
        @Volatile
        private var instance: HeartBeatManager? = null

        @JvmStatic
        fun getInstance(): HeartBeatManager = instance ?: synchronized(this) {
            instance ?: HeartBeatManager(HeartBeatManagerKT.getInstance()).also { instance = it }
        }
    }
}
