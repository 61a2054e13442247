/*
 * Server settings for the service area; missing JSON keys give a null message and false.
 */
package via.rider.features.service_area.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ServiceAreaSettings(
    @JsonProperty("destination_blocked_error_message") val destinationBlockedErrorMessage: String? = null,
    @JsonProperty("use_multiple_origin_polygons") val isUseMultipleOriginPolygons: Boolean = false,
)
