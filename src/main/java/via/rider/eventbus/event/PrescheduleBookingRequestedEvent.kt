/*
 * No-payload event; its type is the only information it conveys.
 */
package via.rider.eventbus.event

class PrescheduleBookingRequestedEvent
