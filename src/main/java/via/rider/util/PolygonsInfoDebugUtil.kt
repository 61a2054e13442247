/*
 * Keeps the last polygon lists and multi-origin flag in shared static state, set by callers in any
 * order, and turns them into one line of text for the debug log or a long toast.
 */
package via.rider.util

import android.content.pm.ApplicationInfo
import android.widget.Toast
import via.rider.ViaRiderApplication
import via.rider.features.service_area.model.ServicePolygon
import via.rider.infra.logging.ViaLogger

/**
 * In debuggable builds, shows which service polygons were found for the map location.
 */
object PolygonsInfoDebugUtil {
    private val LOGGER = ViaLogger.getLogger(PolygonsInfoDebugUtil::class.java)
    private var polygons: List<*>? = null
    private var polygonsByLocation: List<ServicePolygon>? = null
    private var useMultipleOriginPolygons = false

    /**
     * Reads the debuggable flag from the application info at each call.
     */
    @JvmStatic
    fun isEnabled(): Boolean =
        (ViaRiderApplication.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    @JvmStatic
    fun setPolygons(polygons: List<*>?) {
        this.polygons = polygons
    }

    @JvmStatic
    fun setPolygonsByLocation(polygons: List<ServicePolygon>?) {
        polygonsByLocation = polygons
    }

    @JvmStatic
    fun setUseMultipleOriginPolygons(useMultipleOriginPolygons: Boolean) {
        this.useMultipleOriginPolygons = useMultipleOriginPolygons
    }

    @JvmStatic
    fun logPolygonsInfo() {
        LOGGER.debug(describe())
    }

    @JvmStatic
    fun showInfo() {
        logPolygonsInfo()
        Toast.makeText(ViaRiderApplication.getInstance(), describe(), Toast.LENGTH_LONG).show()
    }

    private fun describe(): String {
        // The polygons list wins whenever it is non-null, even if empty; polygonsByLocation is
        // used only when it is null, and both null give "polygons=[]". ServicePolygon entries
        // print as "id:label", and anything else prints through toString.
        val labels = (polygons ?: polygonsByLocation).orEmpty()
            .map { (it as? ServicePolygon)?.let { polygon -> "${polygon.id}:${polygon.label}" } ?: it.toString() }
        return "polygons=$labels, multipleOrigin=$useMultipleOriginPolygons"
    }
}
