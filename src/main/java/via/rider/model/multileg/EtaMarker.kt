package via.rider.model.multileg

import androidx.annotation.ColorInt
import via.rider.frontend.entity.location.ViaLatLng

/**
 * A transit vehicle drawn on the trip map: where it is, the route ahead of it and whether its
 * position is live.
 */
data class EtaMarker(
    val vehiclePosition: ViaLatLng,
    val polyline: List<ViaLatLng>?,
    @ColorInt val lineColor: Int,
    val vehicleState: VehicleLiveDataState,
) {
    val vehicleLiveDataState: VehicleLiveDataState
        get() = vehicleState
}
