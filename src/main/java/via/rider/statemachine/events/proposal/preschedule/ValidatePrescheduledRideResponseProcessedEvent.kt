/*
 * State-machine event with type argument ProposalAnnouncementInfo, adding no members of its own.
 */
package via.rider.statemachine.events.proposal.preschedule

import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.statemachine.Event

class ValidatePrescheduledRideResponseProcessedEvent : Event<ProposalAnnouncementInfo>()
