/*
 * Caches the city's POI types by type id and fetches them on the first call or when forced. A
 * mutex serializes fetches, so concurrent callers wait for one request instead of each sending
 * their own. A failed fetch is logged and keeps the previous map, which may be empty.
 */
package via.rider.features.poi.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import via.rider.features.city.CityManager
import via.rider.features.poi.entity.PoiType
import via.rider.infra.logging.ViaLogger
import via.rider.repository.CredentialsRepository

/**
 * The city's POI types by type id, fetched once and kept.
 */
class PoiTypesRepository(
    private val api: PoiApi,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
) {
    private val mutex = Mutex()
    private var poiTypes: Map<String, PoiType> = emptyMap()

    /**
     * Empty when the types cannot be fetched.
     */
    suspend fun getAllPoiTypes(): Map<String, PoiType> = fetch(false)

    suspend fun fetch(force: Boolean): Map<String, PoiType> = mutex.withLock {
        // An empty cache counts as unfetched, so a failed or empty response is tried again on the
        // next call.
        if (force || poiTypes.isEmpty()) {
            try {
                // associateBy keeps the last type when two types share a typeId.
                poiTypes = api.getPoiTypes(
                    PoiTypesRequestBody(credentialsRepository.getCredentials().orElse(null), cityManager.currentCityId)
                ).poiTypes.associateBy { it.typeId }
            } catch (e: Exception) {
                logger.error("Failed to fetch POI types", e)
            }
        }
        poiTypes
    }

    private companion object {
        val logger: ViaLogger = ViaLogger.getLogger(PoiTypesRepository::class.java)
    }
}
