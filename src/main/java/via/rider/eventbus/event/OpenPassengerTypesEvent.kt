/*
 * Event carrying one non-null Boolean, isOpen, for its subscribers.
 */
package via.rider.eventbus.event

class OpenPassengerTypesEvent(val isOpen: Boolean)
