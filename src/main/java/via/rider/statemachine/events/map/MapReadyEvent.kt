/*
 * State-machine event with type argument ViaLatLng, adding no members.
 */
package via.rider.statemachine.events.map

import via.rider.frontend.entity.location.ViaLatLng
import via.statemachine.Event

class MapReadyEvent : Event<ViaLatLng>()
