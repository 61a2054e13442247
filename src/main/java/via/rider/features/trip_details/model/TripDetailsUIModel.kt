package via.rider.features.trip_details.model

import androidx.annotation.ColorInt
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.RideStatus

/**
 * The trip details drawer: the legs of the trip in order, the header above them, the summary below
 * and the ticket buttons of the footer, and the route of each leg for the map.
 */
data class TripDetailsUIModel(
    val items: List<TripRouteLegUIModel> = emptyList(),
    val proposalId: String? = null,
    val rideId: Long? = null,
    val rideStatus: RideStatus? = null,
    val name: String? = null,
    val header: Header? = null,
    val summary: Summary? = null,
    val buttons: List<TripDetailsButtonUIModel> = emptyList(),
    val legRoutes: List<LegRoute> = emptyList(),
) {
    data class Header(
        val title: String? = null,
        val subtitle: String? = null,
        val tag: String? = null,
        val logo: String? = null,
    )

    /**
     * The line of one leg on the map; [color] is null for a walk.
     */
    data class LegRoute(
        val legType: String,
        val points: List<ViaLatLng>,
        @ColorInt val color: Int?,
    )

    data class Summary(
        val rideId: Long? = null,
        val text: String? = null,
    )
}
