package via.rider.model.multileg

import androidx.annotation.ColorInt
import via.rider.frontend.entity.location.ViaLatLng

/**
 * The live vehicle of a transit leg as the trip screen and map show it: the line, where it heads
 * and when it arrives (epoch seconds; null without live data), and where the vehicle is with the
 * route ahead of it.
 */
data class PublicTransportEtaData(
    val lineName: String?,
    @ColorInt val lineColor: Int,
    val destination: String?,
    val etaTimestamp: Long?,
    val isLive: Boolean,
    val vehiclePosition: ViaLatLng,
    val polyline: List<ViaLatLng>?,
) {
    val vehicleState: VehicleLiveDataState
        get() = if (isLive) VehicleLiveDataState.Live else VehicleLiveDataState.Stale

    val vehicleLiveDataState: VehicleLiveDataState
        get() = vehicleState
}
