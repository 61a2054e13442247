/*
 * Field-less event type; every instance is interchangeable with any other.
 */
package via.rider.eventbus.event

class LogoutEvent
