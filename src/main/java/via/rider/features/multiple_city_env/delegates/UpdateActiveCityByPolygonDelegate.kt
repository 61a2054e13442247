package via.rider.features.multiple_city_env.delegates

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import via.rider.features.service_area.model.ServicePolygon
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.GetCityResponse
import via.rider.interfaces.CorePayloadHolder
import via.rider.statemachine.TripStateMachine
import via.rider.util.coroutines.CollectDelegate

/**
 * When a city answer names another city than the active one and the map's point lies in none of
 * the active city's polygons, the city is requested again for that point; while the map has no
 * point yet (at the start), without one, so the default location is asked.
 */
class UpdateActiveCityByPolygonDelegate(
    private val cityFlow: StateFlow<GetCityResponse?>,
    private val requestCity: (ViaLatLng?) -> Unit,
    private val activeCityId: () -> Long?,
    private val findPolygon: (ViaLatLng) -> ServicePolygon?,
) : CollectDelegate {

    override suspend fun collect() {
        cityFlow.filterNotNull().collect { response ->
            val point = (TripStateMachine.getInstance().state.payload as? CorePayloadHolder)?.corePayload?.currentMapLocation
            if (response.cityInfo?.cityId != activeCityId() && point?.let(findPolygon) == null) {
                requestCity(point)
            }
        }
    }
}
