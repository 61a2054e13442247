package via.rider.features.map.delegates

import android.app.Activity
import kotlinx.coroutines.flow.Flow
import via.rider.controllers.googlemap.GoogleMapController
import via.rider.util.coroutines.CollectDelegate

/**
 * Shows or hides the rider's location dot on the map as [visibility] says.
 */
class MyLocationDotVisibilityDelegate(
    private val activity: Activity,
    private val visibility: Flow<Boolean>,
    private val mapController: () -> GoogleMapController?,
) : CollectDelegate {

    override suspend fun collect() {
        visibility.collect { visible -> mapController()?.setMyLocationVisible(activity, visible) }
    }
}
