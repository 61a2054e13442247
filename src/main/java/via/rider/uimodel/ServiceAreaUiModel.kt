package via.rider.uimodel

import androidx.annotation.ColorRes
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.location.PolylineStyle
import via.rider.statemachine.payload.InZoneStatus

/**
 * What the map draws for the service area: the dimmed outer bounds with the service polygons cut
 * out, their borders, the polygons the current pickup permits, and the colors that show whether
 * the map center is in the zone.
 */
data class ServiceAreaUiModel(
    val polygonBounds: List<List<LatLng>> = emptyList(),
    val polygons: List<List<LatLng>> = emptyList(),
    val polylines: List<PolylineStyle> = emptyList(),
    val permittedPolygons: List<List<LatLng>> = emptyList(),
    @ColorRes val fillColor: Int = R.color.colorDimMap,
    @ColorRes val borderColor: Int = R.color.dim_map_border_color,
    val inZoneStatus: InZoneStatus? = null,
    val arePolygonsVisible: Boolean = false,
)
