package via.rider.features.subservices.events

/**
 * Posted on the app's event bus when the rider's active sub-services changed and the city has to
 * be synchronised again.
 */
class SubServicesSyncedEvent(val activeSubServices: List<String>)
