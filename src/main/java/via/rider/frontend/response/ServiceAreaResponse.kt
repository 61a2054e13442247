package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.features.service_area.model.ServiceAreaSettings
import via.rider.features.service_area.model.ServicePolygonEntity
import via.rider.infra.frontend.response.BaseResponse

/**
 * The polygons of the city's service area and the settings that go with them.
 */
data class ServiceAreaResponse(
    @JsonProperty("polygons") val polygons: List<ServicePolygonEntity> = emptyList(),
    @JsonProperty("settings") val settings: ServiceAreaSettings? = null,
) : BaseResponse()
