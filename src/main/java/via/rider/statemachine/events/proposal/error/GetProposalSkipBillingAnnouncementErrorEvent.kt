/*
 * State-machine event with type argument Throwable, adding no members.
 */
package via.rider.statemachine.events.proposal.error

import via.statemachine.Event

class GetProposalSkipBillingAnnouncementErrorEvent : Event<Throwable>()
