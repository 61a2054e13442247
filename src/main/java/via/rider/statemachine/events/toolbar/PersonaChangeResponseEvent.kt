/*
 * State-machine event with type argument ChoosePersonaResponse, adding no members.
 */
package via.rider.statemachine.events.toolbar

import via.rider.frontend.response.ChoosePersonaResponse
import via.statemachine.Event

class PersonaChangeResponseEvent : Event<ChoosePersonaResponse>()
