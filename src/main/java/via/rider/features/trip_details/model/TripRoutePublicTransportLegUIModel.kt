package via.rider.features.trip_details.model

import androidx.compose.runtime.Composable
import via.rider.features.proposal.model.LineColors
import via.rider.features.trip_details.ui.timeline.TripRoutePublicTransportTimelineItem
import via.rider.frontend.entity.directions.AlternativeLine

/**
 * A public transport leg: the lines that serve it (the first is the selected one), where it is
 * boarded and left, and the other departures.
 */
data class TripRoutePublicTransportLegUIModel(
    override val legType: String,
    val lines: List<Line>,
    val pickupDescription: String? = null,
    val dropOffStopName: String? = null,
    val dropOffDescription: String? = null,
    val departures: List<AlternativeLine> = emptyList(),
    val alternativeLines: List<AlternativeLine> = emptyList(),
    val selectedDepartureId: String? = null,
    override val stopId: String? = null,
) : TripRouteLegUIModel {

    data class Line(
        val name: String? = null,
        val colors: LineColors? = null,
        val departureTime: String? = null,
        val trackingTime: String? = null,
        val dropOffTime: String? = null,
        val stopsSummary: String = "",
        val stops: List<Stop> = emptyList(),
    )

    data class Stop(val name: String)

    @Composable
    override fun Content() {
        TripRoutePublicTransportTimelineItem(this)
    }
}
