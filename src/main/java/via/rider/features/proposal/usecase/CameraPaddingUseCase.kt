package via.rider.features.proposal.usecase

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import via.rider.ViaRiderApplication
import via.rider.eventbus.event.MapAnimateEvent
import via.rider.statemachine.viewaction.MapCameraUpdatePayload

/**
 * Frames the ride on the map with room left below and above it: the bounds of both ends are
 * stretched by [paddingStart] of their height at the bottom (where the drawer covers the map) and
 * by [paddingEnd] at the top.
 */
class CameraPaddingUseCase {

    fun moveCameraWithPadding(origin: LatLng?, destination: LatLng?, paddingStart: Float, paddingEnd: Float) {
        if (origin == null || destination == null) return
        val bounds = LatLngBounds.builder().include(origin).include(destination).build()
        val height = bounds.northeast.latitude - bounds.southwest.latitude
        val padded = LatLngBounds(
            LatLng(bounds.southwest.latitude - height * paddingStart, bounds.southwest.longitude),
            LatLng(bounds.northeast.latitude + height * paddingEnd, bounds.northeast.longitude)
        )
        ViaRiderApplication.getInstance().eventBus
            .post(MapAnimateEvent(MapCameraUpdatePayload(CameraUpdateFactory.newLatLngBounds(padded, 0))))
    }
}
