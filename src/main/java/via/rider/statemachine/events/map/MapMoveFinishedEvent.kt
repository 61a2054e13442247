/*
 * State-machine event with type argument CameraPosition, adding no members.
 */
package via.rider.statemachine.events.map

import com.google.android.gms.maps.model.CameraPosition
import via.statemachine.Event

class MapMoveFinishedEvent : Event<CameraPosition>()
