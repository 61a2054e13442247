package via.rider.repository

/**
 * Told when the server starts booking a ride, with whether it is an as-soon-as-possible ride.
 */
fun interface OnBookingStarted {
    fun onBookingStarted(isASAPRide: Boolean)
}
