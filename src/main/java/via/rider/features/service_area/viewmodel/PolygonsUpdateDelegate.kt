package via.rider.features.service_area.viewmodel

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import via.rider.features.service_area.model.ServiceArea
import via.rider.features.service_area.model.ServicePolygon
import via.rider.uimodel.ServiceAreaUiModel

/**
 * The service area state shared by the polygons view model, the idle event handler and the
 * polygon use cases.
 */
interface PolygonsUpdateDelegate {
    /**
     * Permitted polygon outlines by the ids of the origin's polygons.
     */
    val polygonCache: MutableMap<Set<Int>, List<List<LatLng>>>
    val uiModelFlow: MutableStateFlow<ServiceAreaUiModel?>
    val serviceAreaFlow: MutableStateFlow<ServiceArea?>
    var servicePolygons: List<ServicePolygon>

    /**
     * The polygons the current origin permits as destination; empty when it permits the whole
     * service area.
     */
    var permittedPolygons: List<ServicePolygon>

    fun getPolygons(): List<ServicePolygon> = servicePolygons

    fun getPermittedAreas(): List<ServicePolygon> = permittedPolygons.ifEmpty { servicePolygons }

    fun getServiceAreaUiModel(): StateFlow<ServiceAreaUiModel?> = uiModelFlow

    fun getServiceAreaState(): StateFlow<ServiceArea?> = serviceAreaFlow
}

class PolygonsUpdateDelegateImpl : PolygonsUpdateDelegate {
    override val polygonCache: MutableMap<Set<Int>, List<List<LatLng>>> = mutableMapOf()
    override val uiModelFlow: MutableStateFlow<ServiceAreaUiModel?> = MutableStateFlow(null)
    override val serviceAreaFlow: MutableStateFlow<ServiceArea?> = MutableStateFlow(null)
    @Volatile
    override var servicePolygons: List<ServicePolygon> = emptyList()
    @Volatile
    override var permittedPolygons: List<ServicePolygon> = emptyList()
}
