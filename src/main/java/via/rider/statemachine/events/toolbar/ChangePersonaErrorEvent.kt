/*
 * State-machine event with type argument APIError, adding no members.
 */
package via.rider.statemachine.events.toolbar

import via.rider.infra.frontend.error.APIError
import via.statemachine.Event

class ChangePersonaErrorEvent : Event<APIError>()
