package via.rider.features.service_area.usecase

import via.rider.features.service_area.model.ServiceArea
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate

/**
 * The service area last loaded, or null before the first load.
 */
class GetServiceAreaUseCase(
    private val serviceAreaStore: PolygonsUpdateDelegate
) {
    operator fun invoke(): ServiceArea? = serviceAreaStore.getServiceAreaState().value
}
