/*
 * State-machine event with type argument Nothing?, whose only value is null.
 */
package via.rider.statemachine.events.proposal.error.actions

import via.statemachine.Event

class AcceptProposalDoubleBookingErrorOkBtnEvent : Event<Nothing?>()
