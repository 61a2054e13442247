package via.rider.features.map_debug

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The map's zoom level, shown on the map in debug builds.
 */
class ZoomLevelViewModel : ViewModel() {
    private val zoomLevelLiveData = MutableLiveData<Float>()

    val zoomLevel: LiveData<Float> = zoomLevelLiveData

    fun setZoomLevel(zoomLevel: Float) {
        zoomLevelLiveData.value = zoomLevel
    }
}
