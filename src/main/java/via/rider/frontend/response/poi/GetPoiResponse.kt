package via.rider.frontend.response.poi

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.frontend.response.BaseResponse

/**
 * One page of points of interest: page pageNum of pageTotal, counted from 1 (requests count pages from 0).
 */
data class GetPoiResponse(
    @JsonProperty("poi_objects") val poiObjects: List<PoiObjectResource>? = null,
    @JsonProperty("page_num") val pageNum: Int = 0,
    @JsonProperty("page_total") val pageTotal: Int = 0,
) : BaseResponse()
