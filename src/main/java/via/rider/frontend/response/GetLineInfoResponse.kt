package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.LineStop
import via.rider.infra.frontend.response.BaseResponse

/**
 * A public transport line: its stops in order and the path it drives.
 */
data class GetLineInfoResponse(
    @JsonProperty("uuid") val uuid: String? = null,
    @JsonProperty("stops") val stops: List<LineStop>? = null,
    @JsonProperty("polylines") val polylines: List<ViaLatLng>? = null,
) : BaseResponse()
