/*
 * Holds the Via leg as built by TripRouteMapper from a proposal leg or a current ride, and as
 * updated by its later heartbeats. The nullable flags stay null when the source gave no value. The
 * leg type is fixed to the via type whatever the source sent, so analytics and filters see it as
 * via.
 */
package via.rider.features.trip_details.model

import androidx.compose.runtime.Composable
import via.rider.activities.multileg.MultiLegType
import via.rider.features.trip_details.ui.timeline.TripRouteMicroTransitTimelineItem
import via.rider.frontend.entity.ride.RideStatus

/**
 * The Via (micro-transit) leg: its pickup, drop-off, driver and the ride's status.
 */
data class TripRouteViaLegUIModel(
    val pickupTime: String? = null,
    val isLiveEta: Boolean? = null,
    val pickupAddress: String? = null,
    val dropOffHeader: String? = null,
    val dropOffAddress: String? = null,
    val dropOffFooter: String? = null,
    val driverDetails: DriverDetailsUiModel? = null,
    val rideStatus: RideStatus? = null,
    val isHighDemand: Boolean = false,
    val isQrCodeEnabled: Boolean = false,
    val numOfPassengers: Int? = null,
    val isPassengerCountLocked: Boolean? = null,
    override val stopId: String? = null,
) : TripRouteLegUIModel {
    /**
     * Computed instead of stored, so copy() cannot change it.
     */
    override val legType: String
        get() = MultiLegType.VIA.type

    @Composable
    override fun Content() {
        // Each leg kind draws its own timeline item; this one uses the micro-transit item.
        TripRouteMicroTransitTimelineItem(this)
    }
}
