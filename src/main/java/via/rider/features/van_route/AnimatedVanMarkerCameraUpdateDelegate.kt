package via.rider.features.van_route

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import via.rider.features.zoom_button.model.ZoomState
import via.rider.features.zoom_button.model.type.InRideZoomType
import via.rider.util.coroutines.CollectDelegate
import via.rider.viewmodel.MainFlowMapAdapter

/**
 * While the map follows the van (the in-ride zoom on the van's location), hands each new van
 * position along its route to [onVanLocation], which moves the camera with the animated marker.
 */
class AnimatedVanMarkerCameraUpdateDelegate(
    private val mainFlowMapAdapter: MainFlowMapAdapter,
    private val vanLocations: Flow<LatLng?>,
    private val onVanLocation: (LatLng) -> Unit,
) : CollectDelegate {

    override suspend fun collect() {
        combine(vanLocations.filterNotNull(), mainFlowMapAdapter.getZoomStateFlow()) { location, zoomState ->
            location to zoomState.followsVan()
        }
            .distinctUntilChanged()
            .collect { (location, followsVan) ->
                if (followsVan) onVanLocation(location)
            }
    }

    private fun ZoomState.followsVan(): Boolean =
        this is ZoomState.Button && button.type == InRideZoomType.VAN_LOCATION
}
