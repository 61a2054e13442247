package via.rider.features.trip_details.model

/**
 * A footer button of the trip details: buying a ticket ("BUY_TICKET"), booking the selected
 * multi-provider proposal (id "multi_providers") or opening an app or web link.
 */
data class TripDetailsButtonUIModel(
    val id: String? = null,
    val title: String? = null,
    val action: String? = null,
    val webUrl: String? = null,
    val appUrl: String? = null,
)
