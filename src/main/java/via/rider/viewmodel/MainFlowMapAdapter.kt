package via.rider.viewmodel

import android.app.Activity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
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
            getMapCallbackFlow().flatMapLatest { provider -> provider?.zoomState ?: flowOf(ZoomState.None) },
            zoomButtonViewModel.zoomState
        ) { providerZoom, buttonZoom ->
            if (buttonZoom is ZoomState.None) providerZoom else buttonZoom
        }

    /** Hands a zoom button press to the view model that owns the map. */
    fun onZoomButtonClick(activity: Activity, model: ZoomButtonModel<*>) {
        mainFlowViewModelAdapter.visibleProvider?.onZoomButtonClick(activity, model)
    }
}
