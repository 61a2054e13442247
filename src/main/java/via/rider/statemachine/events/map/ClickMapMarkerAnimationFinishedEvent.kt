/*
 * State-machine event with type argument MarkerClickPayload, adding no members.
 */
package via.rider.statemachine.events.map

import via.rider.statemachine.payload.MarkerClickPayload
import via.statemachine.Event

class ClickMapMarkerAnimationFinishedEvent : Event<MarkerClickPayload>()
