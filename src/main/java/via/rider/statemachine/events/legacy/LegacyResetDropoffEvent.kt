/*
 * Event subclass typed with Nothing?, so its payload can only be null.
 */
package via.rider.statemachine.events.legacy

import via.statemachine.Event

class LegacyResetDropoffEvent : Event<Nothing?>()
