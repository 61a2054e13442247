package via.rider.features.service_area.usecase

import com.google.android.gms.maps.model.CameraPosition
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.statemachine.events.map.MapMoveFinishedEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.statemachine.Event

/**
 * After one end of the ride is set, puts the set-on-map camera on that point, unless the map is
 * already there.
 */
class MoveCameraAfterPointSetUseCase {

    fun execute(
        payload: IdleStatePayload,
        pointLatLng: ViaLatLng?,
        dispatch: (Class<out Event<*>>, Any?) -> Unit
    ) {
        if (pointLatLng == null || !pointLatLng.isValid()) return
        if (payload.corePayload.currentMapLocation == pointLatLng) return
        dispatch(
            MapMoveFinishedEvent::class.java,
            CameraPosition.fromLatLngZoom(pointLatLng.googleStyleLatLng, POINT_SET_ZOOM)
        )
    }

    private companion object {
        const val POINT_SET_ZOOM = 17f
    }
}
