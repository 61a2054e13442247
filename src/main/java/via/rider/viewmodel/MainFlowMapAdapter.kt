package via.rider.viewmodel

import android.app.Activity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.withIndex
import via.rider.features.map.MapElements
import via.rider.features.zoom_button.ZoomButtonViewModel
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState

/**
 * The home map's feed: the elements and the zoom of the view model that owns the map now. A zoom
 * button pressed by the rider wins over the provider's own zoom until the provider changes it.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainFlowMapAdapter(
    private val mainFlowViewModelAdapter: MainFlowViewModelAdapter,
    private val zoomButtonViewModel: ZoomButtonViewModel
) {

    fun getMapCallbackFlow(): Flow<MapCallbackProvider?> = mainFlowViewModelAdapter.getMapCallbackFlow()

    fun getMapElementsFlow(): Flow<MapElements> =
        getMapCallbackFlow().flatMapLatest { provider -> provider?.mapElements ?: flowOf(null) }
            .map { elements -> elements ?: MapElements() }

    fun getZoomStateFlow(): Flow<ZoomState> =
        combine(
            getMapCallbackFlow().flatMapLatest { provider -> provider?.zoomState ?: flowOf(ZoomState.None) }.withIndex(),
            zoomButtonViewModel.zoomState.withIndex()
        ) { providerZoom, buttonZoom -> providerZoom to buttonZoom }
            .scan<Pair<IndexedValue<ZoomState>, IndexedValue<ZoomState>>, Pair<Int, ZoomState>?>(null) { last, (providerZoom, buttonZoom) ->
                val providerChanged = last != null && last.first != providerZoom.index
                providerZoom.index to if (providerChanged || buttonZoom.value is ZoomState.None) providerZoom.value else buttonZoom.value
            }
            .filterNotNull()
            .map { (_, zoom) -> zoom }

    /** Hands a zoom button press to the view model that owns the map. */
    fun onZoomButtonClick(activity: Activity, model: ZoomButtonModel<*>) {
        mainFlowViewModelAdapter.visibleProvider?.onZoomButtonClick(activity, model)
    }
}
