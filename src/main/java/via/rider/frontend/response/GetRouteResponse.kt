package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.RoutePoint
import via.rider.infra.frontend.response.BaseResponse

/**
 * The van's route: its path, its stops, and how close (in meters) the van gets before the rider is
 * told it is near.
 */
data class GetRouteResponse(
    @JsonProperty("route_points") val routePoints: List<RoutePoint>? = null,
    @JsonProperty("stop_points") val stopPoints: List<ViaLatLng>? = null,
    @JsonProperty("notify_distance") val notifyDistance: Int? = null,
) : BaseResponse()
