/*
 * Each new pickup point cancels any running fetch and launches a new one. The fetch resolves the
 * city, requests slots for the stored method (or NO_METHOD) and puts the response in the
 * repository's responseMap under that method. On failure the entry is removed and the point is
 * forgotten, so the same point can be sent again to retry. Every other public update function
 * forwards to updateOrigin.
 */
package via.rider.features.timeslots.usecase

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import via.rider.features.common.use_case.GetCityIdFromLocationUseCase
import via.rider.features.timeslots.repo.TimeslotsRepository
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.logging.ViaLogger
import via.rider.repository.PreschedulingTimeslotsRepository

/**
 * Keeps the timeslots of the selected method in step with the pickup point: each new pickup
 * fetches them again through the timeslots request, and a newer pickup cancels an older fetch.
 */
class TimeslotsUseCase(
    private val timeslotsRepository: TimeslotsRepository,
    private val legacyTimeslotsRepository: PreschedulingTimeslotsRepository,
    private val getCityIdFromLocation: GetCityIdFromLocationUseCase,
) {
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later pickups can
     * still launch fetches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The last pickup that was accepted, used to drop repeated calls with the same point.
     */
    private var origin: ViaLatLng? = null
    private var fetchJob: Job? = null

    fun updateOrigin(latLng: ViaLatLng?) {
        // Null points and points equal to the current origin start no fetch.
        if (latLng == null || latLng == origin) return
        origin = latLng
        // Cancelling first means a slower older response can no longer overwrite a newer pickup's
        // entry.
        fetchJob?.cancel()
        fetchJob = scope.launch {
            // The method is read when the coroutine runs on the main dispatcher, not at call time.
            val method = legacyTimeslotsRepository.selectedTimeslotMethod ?: TimeslotsRepository.NO_METHOD
            try {
                val cityId = getCityIdFromLocation(latLng)
                legacyTimeslotsRepository.responseMap[method] =
                    timeslotsRepository.getPrescheduledTimeslots(method, cityId, latLng, null)
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancellation by a newer pickup from being logged and from
                // removing that entry.
                throw e
            } catch (e: Exception) {
                logger.error("Failed to fetch timeslots for the pickup", e)
                legacyTimeslotsRepository.responseMap.remove(method)
                // The check keeps a newer pickup's origin in place and forgets only the point that
                // failed.
                if (origin == latLng) origin = null
            }
        }
    }

    fun updateOriginLatLng(latLng: ViaLatLng?) = updateOrigin(latLng)

    fun updateOriginLocation(latLng: ViaLatLng?) = updateOrigin(latLng)

    fun onOriginChanged(latLng: ViaLatLng?) = updateOrigin(latLng)

    fun updateFor(latLng: ViaLatLng?) = updateOrigin(latLng)

    fun updateLocation(latLng: ViaLatLng?) = updateOrigin(latLng)

    fun updateTimeslots(latLng: ViaLatLng?) = updateOrigin(latLng)

    fun setCurrentLocation(latLng: ViaLatLng?) = updateOrigin(latLng)

    private companion object {
        val logger: ViaLogger = ViaLogger.getLogger(TimeslotsUseCase::class.java)
    }
}
