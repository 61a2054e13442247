package via.rider.features.trip_details.model

import androidx.compose.runtime.Composable
import via.rider.features.trip_details.ui.timeline.TripRouteEndTimelineItem

/**
 * The end of the trip: the final destination. It is not a leg of its own for analytics.
 */
data class TripRouteEndLegUIModel(
    val title: String? = null,
    val address: String? = null,
    val time: String? = null,
) : TripRouteLegUIModel {
    override val legType: String
        get() = "end"

    override val stopId: String?
        get() = null

    @Composable
    override fun Content() {
        TripRouteEndTimelineItem(this)
    }
}
