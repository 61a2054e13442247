/*
 * Builds the request from the stored credentials (null when none) and CityManager's current city
 * id, then suspends on the API; any failure propagates to the caller.
 */
package via.rider.features.service_area.repo.polygons

import via.rider.features.city.CityManager
import via.rider.frontend.response.ServiceAreaResponse
import via.rider.repository.CredentialsRepository

/**
 * Fetches the current city's service area from the server.
 */
class RemotePolygonsRepository(
    private val api: PolygonsApi,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
) {
    suspend fun getServiceAreas(): ServiceAreaResponse = api.getServiceAreas(
        ServiceAreasRequestBody(credentialsRepository.getCredentials().orElse(null), cityManager.currentCityId)
    )
}
