/*
 * State-machine event with type argument RideProposalContainer, adding no members.
 */
package via.rider.statemachine.events.proposal

import via.rider.frontend.entity.ride.RideProposalContainer
import via.statemachine.Event

class ClickProposalAdapterItemEvent : Event<RideProposalContainer>()
