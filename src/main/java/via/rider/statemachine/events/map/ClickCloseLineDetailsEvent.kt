/*
 * Event subtype typed with Nothing?, so its payload can only be null.
 */
package via.rider.statemachine.events.map

import via.statemachine.Event

class ClickCloseLineDetailsEvent : Event<Nothing?>()
