package via.rider.features.timeslots.state

/**
 * Marks the trip states in which the rider picks a prescheduled ride's timeslot.
 */
interface PrescheduleTimeslotState
