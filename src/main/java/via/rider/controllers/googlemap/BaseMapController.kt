package via.rider.controllers.googlemap

import android.app.Activity
import com.google.android.gms.maps.GoogleMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.logging.ViaLogger

/**
 * A controller that draws one concern (the ride, walking lines, a vehicle) on the screen's map.
 */
abstract class BaseMapController(
    @JvmField protected val context: Activity,
    googleMap: GoogleMap?,
) {
    @JvmField
    protected val map: GoogleMap = requireNotNull(googleMap) { "${javaClass.simpleName} needs a map" }

    protected val googleMap: GoogleMap
        get() = map

    protected val activity: Activity
        get() = context

    private val mapElementsFlow = MutableSharedFlow<List<ViaLatLng>>(replay = 1)

    /** The positions this controller handed over for the camera to fit, latest first to new collectors. */
    val mapElements: SharedFlow<List<ViaLatLng>> = mapElementsFlow

    protected suspend fun updateMapElements(positions: List<ViaLatLng>) {
        mapElementsFlow.emit(positions)
    }

    fun getMap(): GoogleMap = map

    companion object {
        @JvmField
        protected val logger: ViaLogger = ViaLogger.getLogger(BaseMapController::class.java)
    }
}
