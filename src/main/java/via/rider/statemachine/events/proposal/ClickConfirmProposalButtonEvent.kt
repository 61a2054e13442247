/*
 * State-machine event with type argument ProposalAnnouncementInfo, adding no members.
 */
package via.rider.statemachine.events.proposal

import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.statemachine.Event

class ClickConfirmProposalButtonEvent : Event<ProposalAnnouncementInfo>()
