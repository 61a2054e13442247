package via.rider.statemachine.viewaction

import com.google.android.gms.maps.CameraUpdate
import via.rider.frontend.entity.location.ViaLatLng
import via.statemachine.Event

/**
 * A camera move for the map: the update, the location it targets, the events to dispatch when it
 * finishes or is cancelled, and its duration in ms (null for the default animation, 0 to move
 * without animating).
 */
class MapCameraUpdatePayload @JvmOverloads constructor(
    val cameraUpdate: CameraUpdate,
    val targetLocation: ViaLatLng? = null,
    val onFinishEvent: Event.Builder<*>? = null,
    val onCancelEvent: Event.Builder<*>? = null,
    val duration: Int? = null
)
