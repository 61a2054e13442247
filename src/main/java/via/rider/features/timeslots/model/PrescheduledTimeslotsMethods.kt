package via.rider.features.timeslots.model

/**
 * The timeslot methods (e.g. "pickup", "dropoff") the server offers for a ride.
 */
data class PrescheduledTimeslotsMethods(
    val supportedTimeslotsMethods: List<String>?,
)
