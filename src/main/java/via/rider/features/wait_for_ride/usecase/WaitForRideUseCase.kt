/*
 * Keeps the last reported ride id in memory only, so the once-per-ride guard resets when a
 * different ride arrives or a new instance is made.
 */
package via.rider.features.wait_for_ride.usecase

import via.rider.analytics.AnalyticsManager
import via.rider.components.LocationButton
import via.rider.features.trip_details.model.TripRouteEndLegUIModel
import via.rider.features.trip_details.model.TripRouteLegUIModel
import via.rider.features.wait_for_ride.analytics.WaitForRideLegsAnalyticsLog
import via.rider.repository.ABTestingRepository
import via.rider.repository.RideRepository

/**
 * Reports the legs of the ride the rider waits for: once per ride, however often the trip details
 * are shown.
 */
class WaitForRideUseCase(
    private val abTestingRepository: ABTestingRepository,
    private val rideRepository: RideRepository,
    private val locationButton: LocationButton,
    private val analyticsManager: AnalyticsManager,
) {
    /**
     * Null until the first report, then overwritten by each new ride.
     */
    private var reportedRideId: Long? = null

    fun onLegsReceived(legs: List<TripRouteLegUIModel>) {
        // With no current ride, nothing is sent and the remembered id stays as it was.
        val rideId = rideRepository.rideId.orElse(null) ?: return
        // A ride already reported is skipped. Because only the last id is kept, the order A, B, A
        // reports A twice.
        if (rideId == reportedRideId) return
        reportedRideId = rideId
        // End legs are left out of the types. So three legs ending in an end leg report legs_count
        // 2.
        analyticsManager.trackAnalyticsLog(
            WaitForRideLegsAnalyticsLog(
                rideId = rideId,
                legTypes = legs.filter { it !is TripRouteEndLegUIModel }.map { it.legType },
                locationButtonState = locationButton.getIconStateForMParticle(),
                abValues = abTestingRepository.abValuesMap,
            )
        )
    }
}
