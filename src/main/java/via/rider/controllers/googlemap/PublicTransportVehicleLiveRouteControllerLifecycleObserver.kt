package via.rider.controllers.googlemap

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import via.rider.activities.multileg.TripDetailsViewModel

/**
 * Redraws the live vehicle when the screen comes back, and removes it with the screen.
 */
class PublicTransportVehicleLiveRouteControllerLifecycleObserver(
    private val tripDetailsViewModel: TripDetailsViewModel,
    private val controller: PublicTransportVehicleLiveRouteController,
) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
        controller.onEtaMarkerChanged(tripDetailsViewModel.publicTransportEtaData.value)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        controller.onEtaMarkerChanged(null)
        owner.lifecycle.removeObserver(this)
    }
}
