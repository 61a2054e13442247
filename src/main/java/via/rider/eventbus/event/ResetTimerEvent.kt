/*
 * Empty event class; each instance carries nothing beyond its type.
 */
package via.rider.eventbus.event

class ResetTimerEvent
