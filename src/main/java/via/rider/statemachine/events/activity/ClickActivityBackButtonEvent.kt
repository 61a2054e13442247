/*
 * Event subclass typed with Nothing?, so its payload can only be null.
 */
package via.rider.statemachine.events.activity

import via.statemachine.Event

class ClickActivityBackButtonEvent : Event<Nothing?>()
