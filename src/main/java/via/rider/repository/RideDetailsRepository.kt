package via.rider.repository

import javax.inject.Inject
import via.rider.managers.HeartBeatManagerKT

/**
 * Details of the rider's rides beyond the heartbeat.
 */
class RideDetailsRepository @Inject constructor() {
    /**
     * The ride of the last heartbeat that had one.
     */
    fun getLastKnownRideId(): Long? = HeartBeatManagerKT.getInstance().lastHeartBeat()?.currentRideDetails?.rideId
}
