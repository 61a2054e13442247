/*
 * Holds a walking leg as TripRouteMapper builds it, with its duration text taken from the leg's
 * secondary instructions. Its type is fixed to the walking type and it draws the walking timeline
 * item.
 */
package via.rider.features.trip_details.model

import androidx.compose.runtime.Composable
import via.rider.activities.multileg.MultiLegType
import via.rider.features.trip_details.ui.timeline.TripRouteWalkingTimelineItem

/**
 * A walk between two points of the trip.
 */
data class TripRouteWalkingLegUIModel(
    val instructions: String? = null,
    val duration: String? = null,
    val destination: String? = null,
    override val stopId: String? = null,
) : TripRouteLegUIModel {
    override val legType: String
        get() = MultiLegType.WALKING.type

    @Composable
    override fun Content() {
        TripRouteWalkingTimelineItem(this)
    }
}
