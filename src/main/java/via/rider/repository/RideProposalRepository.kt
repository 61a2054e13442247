package via.rider.repository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * What the app keeps about the proposal being booked: whether it was booked for now rather than for
 * a chosen time.
 */
@Singleton
class RideProposalRepository @Inject constructor() {
    var isASAPRide: Boolean = false
        private set

    fun setIsASAPRide(isASAPRide: Boolean) {
        this.isASAPRide = isASAPRide
    }
}
