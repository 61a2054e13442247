/*
 * Retrofit call for a polygon's manual-selection whitelists; it POSTs the rider's credentials, the
 * polygon id, the whitelist type and the dynamic-updates flag as JSON.
 */
package via.rider.features.service_area.repo.manual_selection

import com.fasterxml.jackson.annotation.JsonProperty
import retrofit2.http.Body
import retrofit2.http.POST
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.location.ManualSelectionWhitelistType
import via.rider.frontend.response.ManualSelectionWhitelistsResponse

interface ManualSelectionApi {
    @POST("/service_areas/manual_selection/whitelists")
    suspend fun getWhitelists(@Body request: ManualSelectionWhitelistsRequestBody): ManualSelectionWhitelistsResponse
}

/**
 * whoAmI is null when the credentials repository has nothing stored.
 */
data class ManualSelectionWhitelistsRequestBody(
    @get:JsonProperty("whos_asking") val whoAmI: WhoAmI?,
    @get:JsonProperty("polygon_id") val polygonId: Int,
    @get:JsonProperty("whitelist_type") val whitelistType: ManualSelectionWhitelistType,
    @get:JsonProperty("dynamic_updates") val dynamicUpdates: Boolean,
)
