package via.rider.features.subservices.usecase

import via.rider.ViaRiderApplication
import via.rider.controllers.googlemap.MapStateHolder
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.features.subservices.events.SubServicesSyncedEvent
import via.rider.features.subservices.module.SubServicesModule

/**
 * Keeps the home screen in step with the rider's active sub-services: when they differ from the
 * last sync, [SubServicesSyncedEvent] is posted so the map screen loads the city again. The map
 * state, polygons and top offset are those of the map the selector sits on.
 */
class SubServicesUseCase(
    private val mapStateHolder: MapStateHolder,
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate,
    private val mapOffsetTop: Int,
) {
    private var syncedSubServices: List<String>? = null

    fun sync() {
        val active = SubServicesModule.getInstance().getActiveSubServices()
        if (syncedSubServices != null && syncedSubServices != active) {
            ViaRiderApplication.getInstance().eventBus.post(SubServicesSyncedEvent(active))
        }
        syncedSubServices = active
    }
}
