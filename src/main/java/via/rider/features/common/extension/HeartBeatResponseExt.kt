package via.rider.features.common.extension

import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse

/**
 * The rider is on board, so the van carries the rider's ride.
 */
fun HeartBeatResponse.hasRidesInVan(): Boolean = currentRideDetails?.rideStatus == RideStatus.BOARDED

/**
 * The van of the rider's ride is tracked: it is on its way to the pickup or the rider is on board.
 */
fun HeartBeatResponse?.isVanLocationAvailable(): Boolean {
    val status = this?.currentRideDetails?.rideStatus
    return status == RideStatus.ACCEPTED || status == RideStatus.BOARDED
}
