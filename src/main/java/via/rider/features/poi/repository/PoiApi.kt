/*
 * Retrofit interface for the two POI endpoints, both POSTs with JSON bodies: one returns the
 * city's POI types and the other returns POIs. GetPoisRequestBody serves both map-area and search
 * requests, and each caller leaves the other kind's fields null.
 */
package via.rider.features.poi.repository

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.features.poi.entity.PoiType
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.poi.GetPoiResponse

interface PoiApi {
    @POST("/pois/types")
    suspend fun getPoiTypes(@Body request: PoiTypesRequestBody): PoiTypesResponse

    /**
     * Map-area calls from PoiService and search calls from PoiRepository both go through this one
     * endpoint.
     */
    @POST("/pois/get")
    suspend fun getPois(@Body request: GetPoisRequestBody): GetPoiResponse
}

/**
 * Body of the types request; whoAmI is null when no credentials are stored, because callers pass
 * orElse(null).
 */
data class PoiTypesRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
)

data class PoiTypesResponse(
    @JsonProperty("poi_types") val poiTypes: List<PoiType> = emptyList(),
)

/**
 * Either a map-area request (bounds, types, zoom tier) or a search (terms, page, rider location).
 */
data class GetPoisRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("city_id") val cityId: Long,
    @get:JsonProperty("locale") val locale: String,
    @get:JsonProperty("bounds") val bounds: String? = null,
    @get:JsonProperty("zoom_tier") val zoomTier: Int? = null,
    @get:JsonProperty("max_results") val maxResults: Int? = null,
    @get:JsonProperty("type_ids") val typeIds: List<String>? = null,
    @get:JsonProperty("hub_type") val hubType: String? = null,
    @get:JsonProperty("search_terms") val searchTerms: List<String>? = null,
    @get:JsonProperty("page_size") val pageSize: Int? = null,
    @get:JsonProperty("page_number") val pageNumber: Int? = null,
    @get:JsonProperty("user_location") val userLocation: ViaLatLng? = null,
)
