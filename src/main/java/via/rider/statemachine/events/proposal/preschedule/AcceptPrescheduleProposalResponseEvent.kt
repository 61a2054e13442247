/*
 * State-machine event with type argument PrescheduledRecurringRideResponse, adding no members of
 * its own.
 */
package via.rider.statemachine.events.proposal.preschedule

import via.rider.frontend.response.PrescheduledRecurringRideResponse
import via.statemachine.Event

class AcceptPrescheduleProposalResponseEvent : Event<PrescheduledRecurringRideResponse>()
