/*
 * Event pairing a nullable height with a nullable camera update payload.
 */
package via.rider.eventbus.event

import via.rider.statemachine.viewaction.MapCameraUpdatePayload

class MapPaddingEvent(val height: Int?, val payload: MapCameraUpdatePayload?)
