package via.rider.statemachine.states.interfaces

import com.google.android.gms.maps.model.LatLng
import via.rider.components.components.CustomMapView.GeodesicLineAction
import via.rider.model.MarkerType
import via.smvvm.dimensions.DimensionType

/**
 * A state that shows markers on the map.
 */
interface MarkersStateInterface {
    val markers: Map<MarkerType, LatLng>

    fun getMarker(markerType: MarkerType?): LatLng? = markers[markerType]

    /**
     * The line from the rider's origin to the pickup point: drawn while the state has both.
     */
    val originPickupGeodesicLineAction: GeodesicLineAction
        get() = lineBetween(MarkerType.ORIGIN_MARKER, MarkerType.PICKUP_MARKER)

    val originDestinationGeodesicLineAction: GeodesicLineAction
        get() = lineBetween(MarkerType.ORIGIN_MARKER, MarkerType.DESTINATION_MARKER)

    private fun lineBetween(from: MarkerType, to: MarkerType): GeodesicLineAction =
        if (markers.containsKey(from) && markers.containsKey(to)) GeodesicLineAction.SHOW else GeodesicLineAction.HIDE

    /**
     * Extra map padding the state needs on the given side, in pixels.
     */
    fun getMapPadding(dimensionType: DimensionType): Int = 0
}
