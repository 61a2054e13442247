/*
 * State-machine event with type argument Nothing?, whose only value is null.
 */
package via.rider.statemachine.events.toolbar

import via.statemachine.Event

class ClickNegativeWavConfirmationEvent : Event<Nothing?>()
