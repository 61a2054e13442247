package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.City
import via.rider.infra.frontend.response.BaseResponse

/**
 * The city serving the asked location; null outside every city.
 */
data class GetCityResponse(
    @JsonProperty("city_info") val cityInfo: City? = null,
) : BaseResponse()
