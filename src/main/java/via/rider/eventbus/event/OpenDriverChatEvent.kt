/*
 * Event holding one ride id, which may be null.
 */
package via.rider.eventbus.event

class OpenDriverChatEvent(val rideId: Long?)
