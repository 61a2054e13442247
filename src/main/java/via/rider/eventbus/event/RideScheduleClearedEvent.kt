/*
 * Stateless event; subscribers can only distinguish it by its class.
 */
package via.rider.eventbus.event

class RideScheduleClearedEvent
