/*
 * Holds, per MarkerType or TripMarkerPolylineType key, what the map needs for markers and line
 * labels, in five independent mutable maps; each setter replaces its key's entry and each getter
 * reads it back. A key never set reads as null, except visibility, which reads as false. Storing
 * null reads the same as never setting the key. As a data class, copy() passes the same map
 * objects to the copy, so a setter called on a copy also changes the original, and equality
 * compares the map contents.
 */
package via.rider.uimodel

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.MarkerOptions
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.model.MarkerType
import via.rider.model.TripMarkerPolylineType

/**
 * What the map shows of each booking marker (icon, options, location, visibility) and the labels
 * on the lines between markers. An empty model shows no markers.
 */
data class MarkerUiModel(
    private val icons: MutableMap<MarkerType, BitmapDescriptor?> = mutableMapOf(),
    private val options: MutableMap<MarkerType, MarkerOptions?> = mutableMapOf(),
    private val locations: MutableMap<MarkerType, ViaLatLng?> = mutableMapOf(),
    private val visibilities: MutableMap<MarkerType, Boolean> = mutableMapOf(),
    private val polylineLabels: MutableMap<TripMarkerPolylineType, String?> = mutableMapOf(),
) {
    fun setMarkerIcon(markerType: MarkerType, icon: BitmapDescriptor?) {
        icons[markerType] = icon
    }

    fun getMarkerIcon(markerType: MarkerType): BitmapDescriptor? = icons[markerType]

    fun setMarkerOptions(markerType: MarkerType, markerOptions: MarkerOptions?) {
        options[markerType] = markerOptions
    }

    fun getMarkerOptions(markerType: MarkerType): MarkerOptions? = options[markerType]

    fun setMarkerLocation(markerType: MarkerType, location: ViaLatLng?) {
        locations[markerType] = location
    }

    fun getMarkerLocation(markerType: MarkerType): ViaLatLng? = locations[markerType]

    fun setMarkerVisibility(markerType: MarkerType, visible: Boolean) {
        visibilities[markerType] = visible
    }

    /**
     * A marker type counts as hidden until setMarkerVisibility is called with true for it.
     */
    fun isMarkerVisible(markerType: MarkerType): Boolean = visibilities[markerType] ?: false

    fun setPolylineLabel(polylineType: TripMarkerPolylineType, label: String?) {
        polylineLabels[polylineType] = label
    }

    fun getPolylineLabel(polylineType: TripMarkerPolylineType): String? = polylineLabels[polylineType]
}
