package via.rider.statemachine.states.interfaces

import com.google.android.gms.maps.model.LatLng
import via.rider.model.MarkerType
import via.smvvm.dimensions.DimensionType

/**
 * A state that shows markers on the map.
 */
interface MarkersStateInterface {
    val markers: Map<MarkerType, LatLng>

    fun getMarker(markerType: MarkerType?): LatLng? = markers[markerType]

    /**
     * Extra map padding the state needs on the given side, in pixels.
     */
    fun getMapPadding(dimensionType: DimensionType): Int = 0
}
