/*
 * Event subclass whose payload is a Google Maps CameraPosition value.
 */
package via.rider.statemachine.events.idle

import com.google.android.gms.maps.model.CameraPosition
import via.statemachine.Event

class MapMoveToDropoffSuggestionFinishedEvent : Event<CameraPosition>()
