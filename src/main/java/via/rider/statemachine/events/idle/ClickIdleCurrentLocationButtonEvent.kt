/*
 * Event subclass that carries a ViaLatLng coordinate as its payload value.
 */
package via.rider.statemachine.events.idle

import via.rider.frontend.entity.location.ViaLatLng
import via.statemachine.Event

class ClickIdleCurrentLocationButtonEvent : Event<ViaLatLng>()
