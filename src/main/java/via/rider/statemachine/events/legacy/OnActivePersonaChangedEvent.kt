/*
 * The Nothing? payload type leaves null as this event's only value.
 */
package via.rider.statemachine.events.legacy

import via.statemachine.Event

class OnActivePersonaChangedEvent : Event<Nothing?>()
