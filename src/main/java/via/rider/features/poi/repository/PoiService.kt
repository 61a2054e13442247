/*
 * Fetches the POIs of a visible map area, sending the bounds, zoom tier, result cap, type ids and
 * hub filter with the rider's credentials and current city; the search fields stay null.
 */
package via.rider.features.poi.repository

import via.rider.features.city.CityManager
import via.rider.frontend.response.poi.GetPoiResponse
import via.rider.repository.CredentialsRepository

/**
 * Fetches the POIs of a map area.
 */
class PoiService(
    private val api: PoiApi,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
) {
    /**
     * bounds is sent unchanged, so it must already be in the south,west,north,east form the
     * service reads.
     */
    suspend fun getPois(
        locale: String,
        zoomTier: Int?,
        bounds: String,
        maxPois: Int,
        typeIds: List<String>,
        hubType: String?
    ): GetPoiResponse = api.getPois(
        GetPoisRequestBody(
            whoAmI = credentialsRepository.getCredentials().orElse(null),
            cityId = cityManager.currentCityId,
            locale = locale,
            bounds = bounds,
            zoomTier = zoomTier,
            maxResults = maxPois,
            typeIds = typeIds,
            hubType = hubType
        )
    )
}
