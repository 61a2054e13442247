package via.rider.frontend.entity.location

import com.google.android.gms.maps.model.LatLng

/**
 * A polygon's border as the map draws it: the points and the polygon's style (null for the default
 * border).
 */
data class PolylineStyle(
    val style: PolygonStyle?,
    val latLngList: List<LatLng>,
)
