package via.rider.features.trip_details.ui

/**
 * The trip details of the booked ride, which the rider drags up from the map while waiting or
 * riding. It is opened by the heartbeat, not by the rider.
 */
class DraggableRideDetailsDrawerScreen(
    openedByUser: Boolean = false,
    onClosed: (() -> Unit)? = null,
) : TripDetailsDrawerScreen(openedByUser, onClosed)
