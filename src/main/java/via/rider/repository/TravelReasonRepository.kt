package via.rider.repository

import via.rider.frontend.entity.ride.TravelReason

/**
 * The travel reason the rider gave last, offered again for the next booking.
 */
class TravelReasonRepository {
    var lastTravelReason: TravelReason? = null
}
