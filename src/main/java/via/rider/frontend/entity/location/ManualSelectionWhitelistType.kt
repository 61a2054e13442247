package via.rider.frontend.entity.location

/**
 * Which end of the trip a manual-selection whitelist is fetched for.
 */
enum class ManualSelectionWhitelistType {
    PICKUP,
    DROPOFF,
}
