/*
 * State-machine event with type argument APIError, adding no members of its own.
 */
package via.rider.statemachine.events.proposal.error.actions

import via.rider.infra.frontend.error.APIError
import via.statemachine.Event

class AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent : Event<APIError>()
