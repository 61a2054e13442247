/*
 * State-machine event with type argument DeeplinkPayload, adding no members.
 */
package via.rider.statemachine.events.proposal

import via.rider.statemachine.payload.DeeplinkPayload
import via.statemachine.Event

class DeeplinkReceivedEvent : Event<DeeplinkPayload>()
