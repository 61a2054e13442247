/*
 * State-machine event with type argument Nothing?, whose only value is null.
 */
package via.rider.statemachine.events.proposal.preschedule

import via.statemachine.Event

class DestinationAddressPlaceDetailsRequestSentEvent : Event<Nothing?>()
