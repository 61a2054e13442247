package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.ride.ManualSelectionLocation
import via.rider.infra.frontend.response.BaseResponse

/**
 * The places a rider may pick by hand in a polygon (e.g. an airport's terminals), or why the
 * service is not active there.
 */
data class ManualSelectionWhitelistsResponse(
    @JsonProperty("locations") val locations: List<ManualSelectionLocation> = emptyList(),
    @JsonProperty("is_service_active") val isServiceActive: Boolean = true,
    @JsonProperty("service_inactive_error_header") val serviceInactiveErrorHeader: String? = null,
    @JsonProperty("service_inactive_error_body") val serviceInactiveErrorBody: String? = null,
    @JsonProperty("is_show_manual_selection_at_dropoff") val isShowManualSelectionAtDropoff: Boolean = false,
) : BaseResponse()
