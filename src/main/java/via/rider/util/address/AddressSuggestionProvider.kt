/*
 * Builds airport suggestions for address search from the service polygons. Each airport polygon
 * that qualifies becomes a favorite-style entry at its centre, wrapped as an airport suggestion,
 * in the order of the polygon list.
 */
package via.rider.util.address

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import via.rider.features.service_area.model.ServicePolygon
import via.rider.model.SerializableFavorite
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
import via.rider.statemachine.payload.CorePayload
import via.rider.util.LatLngUtils

object AddressSuggestionProvider {

    /**
     * One suggestion per airport polygon, at its centre, when [isInAirportZone] accepts the centre
     * and the trip does not already start there. [excludedPolygonId] leaves one airport out.
     */
    @JvmStatic
    fun createAirportSuggestions(
        isInAirportZone: (LatLng?) -> Boolean,
        excludedPolygonId: Int?,
        corePayload: CorePayload,
        polygons: List<ServicePolygon>,
    ): ArrayList<SerializableSuggestion> {
        val origin = corePayload.originLatLng?.googleStyleLatLng
        val suggestions = ArrayList<SerializableSuggestion>()
        for (polygon in polygons) {
            // Polygons with no points are skipped before the bounds are built, because a bounds
            // builder with no points included cannot build.
            if (!polygon.isAirport || polygon.id == excludedPolygonId || polygon.latLngList.isEmpty()) continue
            if (origin != null && LatLngUtils.isLocationInPolygons(listOf(polygon), origin)) continue
            // The centre is the midpoint of the polygon's bounding box, not its centroid, so for a
            // concave polygon it may fall outside the shape; isInAirportZone then decides.
            val center = LatLngBounds.builder().apply { polygon.latLngList.forEach { include(it) } }.build().center
            if (!isInAirportZone(center)) continue
            // The polygon label fills all five text fields, and the centre gives the coordinates.
            val favorite = SerializableFavorite(
                polygon.label, polygon.label, polygon.label, polygon.label, polygon.label,
                center.latitude, center.longitude, null, 0, false,
            )
            suggestions.add(SerializableSuggestion(SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT, favorite))
        }
        return suggestions
    }
}
