/*
 * Event subclass whose payload is an InZoneStatus value, with no body.
 */
package via.rider.statemachine.events.idle

import via.rider.statemachine.payload.InZoneStatus
import via.statemachine.Event

class CameraInZoneChangedEvent : Event<InZoneStatus>()
