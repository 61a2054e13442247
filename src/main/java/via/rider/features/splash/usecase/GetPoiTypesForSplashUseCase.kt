package via.rider.features.splash.usecase

import via.rider.features.poi.repository.PoiTypesRepository

/**
 * Loads the POI types the home map and the search use.
 */
class GetPoiTypesForSplashUseCase(private val poiTypesRepository: PoiTypesRepository) {
    suspend fun execute(force: Boolean) = poiTypesRepository.fetch(force)
}
