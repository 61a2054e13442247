package via.rider.features.poi.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import via.rider.features.map.MapElements
import via.rider.features.poi.repository.GetPoiMarkerModelsUseCase
import via.rider.repository.entities.PoiEntity
import via.rider.viewmodel.MapCallbackProvider

/**
 * The POI markers of the home map and the POI the rider tapped.
 */
class PoiViewModel : ViewModel() {
    private val getPoiMarkerModels = GetPoiMarkerModelsUseCase.getInstance()
    private val selectedPoiFlow = MutableStateFlow<PoiEntity?>(null)

    val mapElements: Flow<MapElements?> = getPoiMarkerModels.mapElements

    val selectedPoi: StateFlow<PoiEntity?> = selectedPoiFlow

    /**
     * Markers are fetched only once the camera can be read.
     */
    fun setCameraProvider(mapCallback: MapCallbackProvider.MapCallback) {
        getPoiMarkerModels.mapCallback = mapCallback
        getPoiMarkerModels.setReady(true)
    }

    fun selectPoi(poi: PoiEntity?) {
        selectedPoiFlow.value = poi
    }
}
