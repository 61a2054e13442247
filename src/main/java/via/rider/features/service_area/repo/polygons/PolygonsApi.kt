/*
 * Retrofit call that POSTs the rider's credentials and a city id and returns that city's service
 * area.
 */
package via.rider.features.service_area.repo.polygons

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.response.ServiceAreaResponse

interface PolygonsApi {
    @POST("/service_areas/get")
    suspend fun getServiceAreas(@Body request: ServiceAreasRequestBody): ServiceAreaResponse
}

data class ServiceAreasRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
)
