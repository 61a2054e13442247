package via.rider.controllers.googlemap

import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLngBounds

/**
 * What the home map shows now: its zoom level and the visible area, updated as the camera moves.
 */
class MapStateHolder {
    @JvmField
    val zoomLevelLiveData = MutableLiveData<Float>()

    @JvmField
    val visibleBoundsLiveData = MutableLiveData<LatLngBounds>()
}
