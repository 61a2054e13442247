/*
 * State-machine event with type argument Nothing?, whose only value is null.
 */
package via.rider.statemachine.events.proposal

import via.statemachine.Event

class RebookExpiredPreschdeuledProposalEvent : Event<Nothing?>()
