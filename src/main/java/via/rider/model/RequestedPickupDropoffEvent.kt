package via.rider.model

import via.rider.features.service_area.model.ServicePolygon

/**
 * How the rider chose the pickup and drop-off of the ride being requested, collected while the
 * addresses are chosen. [getFromAnalyticsContext] hands out the event kept in the analytics
 * context, and [pushToAnalyticsContext] stores it back; [analyticsParams] is what ride request
 * analytics report.
 */
class RequestedPickupDropoffEvent private constructor() {
    private var pickupAddress: String? = null
    private var dropoffAddress: String? = null
    private var pickupLatLng: String? = null
    private var dropoffLatLng: String? = null
    private var mapLocation: String? = null
    private var pickupSelectionMethod: String? = null
    private var pickupSelectionOption: String? = null
    private var dropoffSelectionMethod: String? = null
    private var dropoffSelectionOption: String? = null
    private var pickupInputText: String? = null
    private var dropoffInputText: String? = null
    private var dropoffSuggestionPosition: Int? = null
    var pickupTypeInType: String? = null
    private var dropoffTypeInType: String? = null
    var originPolygon: ServicePolygon? = null
    var destinationPolygon: ServicePolygon? = null

    /**
     * When the rider started choosing this ride's addresses, in epoch milliseconds.
     */
    var flowStartTs: Long? = null

    fun setPickupDropoffAddresses(
        pickupAddress: String?,
        dropoffAddress: String?,
        pickupLatLng: String?,
        dropoffLatLng: String?,
        mapLocation: String?,
    ) {
        this.pickupAddress = pickupAddress
        this.dropoffAddress = dropoffAddress
        this.pickupLatLng = pickupLatLng
        this.dropoffLatLng = dropoffLatLng
        this.mapLocation = mapLocation
    }

    /**
     * method is where the choice was made ("map", "from_list"), option what was chosen ("poi",
     * "map pin", "current location").
     */
    fun setPickupSelectionOption(method: String, option: String) {
        pickupSelectionMethod = method
        pickupSelectionOption = option
    }

    fun setDropoffSelectionOption(method: String, option: String) {
        dropoffSelectionMethod = method
        dropoffSelectionOption = option
    }

    /**
     * Records a row picked from the suggestions list for the side given by [state]. favoriteType
     * is the favorite's type (0 other, 1 work, 2 home) and only counts for favorites.
     */
    fun setSelectionFromMenu(
        isFavorite: Boolean,
        isPlace: Boolean,
        isOther: Boolean,
        isAirport: Boolean,
        isManual: Boolean,
        favoriteType: Int,
        state: LocationSelectionState,
        pickupInputText: String?,
        dropoffInputText: String?,
    ) {
        val option = when {
            isFavorite -> FavoriteTypeName.fromValue(favoriteType)
            isPlace -> "place"
            isAirport -> "airport"
            isManual -> "manual_selection"
            isOther -> "other"
            else -> null
        }
        this.pickupInputText = pickupInputText
        this.dropoffInputText = dropoffInputText
        if (state == LocationSelectionState.PICKUP) {
            pickupSelectionMethod = "from_list"
            pickupSelectionOption = option
        } else {
            dropoffSelectionMethod = "from_list"
            dropoffSelectionOption = option
        }
    }

    /**
     * Records the drop-off suggestion picked at [position]; fromSearch tells a typed search
     * result from a row shown before typing.
     */
    fun selectDropoffSuggestion(suggestion: SerializableSuggestion, position: Int, fromSearch: Boolean) {
        dropoffSuggestionPosition = position
        dropoffTypeInType = if (fromSearch) suggestion.suggestionType?.name?.lowercase() else null
    }

    fun setDropoffTypeInType(type: String?) {
        dropoffTypeInType = type
    }

    /**
     * Records a favourite marker tapped on the map for the side given by [state].
     */
    fun selectFavoriteFromMap(favoriteType: Int, state: LocationSelectionState) {
        if (state == LocationSelectionState.PICKUP) {
            setPickupSelectionOption("map", FavoriteTypeName.fromValue(favoriteType))
        } else {
            setDropoffSelectionOption("map", FavoriteTypeName.fromValue(favoriteType))
        }
    }

    fun pushToAnalyticsContext() {
        current = this
    }

    fun analyticsParams(): Map<String, String?> = mapOf(
        "pickup_address" to pickupAddress,
        "dropoff_address" to dropoffAddress,
        "pickup_lat_lng" to pickupLatLng,
        "dropoff_lat_lng" to dropoffLatLng,
        "map_location" to mapLocation,
        "pickup_selection_method" to pickupSelectionMethod,
        "pickup_selection_option" to pickupSelectionOption,
        "dropoff_selection_method" to dropoffSelectionMethod,
        "dropoff_selection_option" to dropoffSelectionOption,
        "pickup_input_text" to pickupInputText,
        "dropoff_input_text" to dropoffInputText,
        "dropoff_suggestion_position" to dropoffSuggestionPosition?.toString(),
        "pickup_type_in_type" to pickupTypeInType,
        "dropoff_type_in_type" to dropoffTypeInType,
        "pickup_polygon_id" to originPolygon?.id?.toString(),
        "dropoff_polygon_id" to destinationPolygon?.id?.toString(),
        "flow_start_ts" to flowStartTs?.toString(),
    )

    companion object {
        private var current: RequestedPickupDropoffEvent? = null

        @JvmStatic
        fun getFromAnalyticsContext(): RequestedPickupDropoffEvent =
            current ?: RequestedPickupDropoffEvent().also { current = it }
    }
}
