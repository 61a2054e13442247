/*
 * Gives callers the city's POI types, either all of them or those visible at a zoom, from the
 * shared PoiTypesRepository cache. It also runs text searches against the POI endpoint with the
 * rider's credentials and current city.
 */
package via.rider.features.poi.repository

import via.rider.features.city.CityManager
import via.rider.features.poi.entity.PoiType
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.poi.GetPoiResponse
import via.rider.repository.CredentialsRepository

/**
 * POI types by zoom level and the POI search.
 */
class PoiRepository(
    private val api: PoiApi,
    private val poiTypesRepository: PoiTypesRepository,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
) {
    /**
     * Empty when the types could not be fetched, because the cache returns an empty map after a
     * failure.
     */
    suspend fun getPoiTypes(): List<PoiType> = poiTypesRepository.getAllPoiTypes().values.toList()

    /**
     * Both bounds are inclusive. For example, a type with minZoom 14 and maxZoom 21 is kept at
     * zoom 15 and at 14, and dropped at 13.
     */
    suspend fun getPoiTypesForZoom(zoomLevel: Float): List<PoiType> = getPoiTypes().filter { it.isVisibleAt(zoomLevel) }

    suspend fun getPois(
        locale: String,
        pageSize: Int,
        pageNumber: Int,
        searchTerms: List<String>,
        userLocation: ViaLatLng?
    ): GetPoiResponse = api.getPois(
        GetPoisRequestBody(
            whoAmI = credentialsRepository.getCredentials().orElse(null),
            cityId = cityManager.currentCityId,
            locale = locale,
            searchTerms = searchTerms,
            pageSize = pageSize,
            pageNumber = pageNumber,
            userLocation = userLocation
        )
    )
}
