package via.rider.viewmodel

import android.app.Activity
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.flow.Flow
import via.rider.features.map.MapElements
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState

/**
 * A view model that draws on the home map while its part of the flow is on screen: the elements
 * it shows and the zoom it asks for.
 */
interface MapCallbackProvider {

    val zoomState: Flow<ZoomState>

    val mapElements: Flow<MapElements?>

    fun onZoomButtonClick(activity: Activity, model: ZoomButtonModel<*>)

    /** Called when the provider's part of the flow comes on screen or leaves it. */
    fun onVisibilityChanged(isVisible: Boolean) {
    }

    /**
     * The map's current camera, read by whoever loads elements for the visible area.
     */
    interface MapCallback {
        fun getZoom(): Float

        fun getBounds(): LatLngBounds
    }
}
