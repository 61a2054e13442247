package via.rider.features.trip_details.model

import androidx.compose.runtime.Composable

/**
 * One leg of the trip details timeline. Each kind draws its own timeline item.
 */
sealed interface TripRouteLegUIModel {
    /**
     * The leg type as the server names it ("walking", "via", "bus" ...).
     */
    val legType: String

    /**
     * The id of the stop the leg starts from, for analytics.
     */
    val stopId: String?

    @Composable
    fun Content()
}

/**
 * The leg types of the trip; empty unless the ride is intermodal.
 */
fun getLegTypes(legs: List<TripRouteLegUIModel>, isInterModal: Boolean): List<String> =
    if (isInterModal) legs.filter { it !is TripRouteEndLegUIModel }.map { it.legType } else emptyList()

/**
 * The distinct modes of the trip (e.g. walking, via, bus); empty unless the ride is intermodal.
 */
fun getLegModes(legs: List<TripRouteLegUIModel>, isInterModal: Boolean): List<String> =
    getLegTypes(legs, isInterModal).distinct()
