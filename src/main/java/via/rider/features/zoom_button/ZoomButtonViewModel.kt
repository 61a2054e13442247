package via.rider.features.zoom_button

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState

/**
 * The zoom the map screen asked for last; the map adapter frames the map accordingly.
 */
class ZoomButtonViewModel : ViewModel() {
    private val zoomStateFlow = MutableStateFlow<ZoomState>(ZoomState.None)

    val zoomState: StateFlow<ZoomState> = zoomStateFlow

    fun <T> zoomTo(type: T) {
        zoomStateFlow.value = ZoomState.Button(ZoomButtonModel(type))
    }

    fun hide() {
        zoomStateFlow.value = ZoomState.Hidden
    }
}
