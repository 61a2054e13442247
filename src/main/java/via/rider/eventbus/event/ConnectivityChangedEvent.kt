/*
 * Field-free event; it carries no connectivity state, only its type.
 */
package via.rider.eventbus.event

class ConnectivityChangedEvent
