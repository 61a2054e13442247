package via.rider.features.wait_for_ride.analytics

import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.trip_details.model.TripRouteLegUIModel

/**
 * Posted on the event bus when the trip details of a ride the rider waits for are shown, so the
 * map screen can report the legs of that ride.
 */
class WaitForRideLegsEvent(val tripDetails: TripDetailsUIModel) {
    val legs: List<TripRouteLegUIModel>
        get() = tripDetails.items

    val rideId: Long?
        get() = tripDetails.rideId
}
