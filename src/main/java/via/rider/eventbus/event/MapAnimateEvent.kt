/*
 * Event wrapping a single camera update payload, which may be null.
 */
package via.rider.eventbus.event

import via.rider.statemachine.viewaction.MapCameraUpdatePayload

class MapAnimateEvent(val payload: MapCameraUpdatePayload?)
