package via.rider.features.trip_details.mapper

import android.graphics.Color
import via.rider.activities.multileg.MultiLegType
import via.rider.features.map.MapElement
import via.rider.features.map.MapElements
import via.rider.features.map.ProposalStraightWalkingPolyline
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.van_route.model.RoutePolyline

/**
 * The trip's legs as map lines: walks as walking lines, rides in their line colour. Null when the
 * trip has no leg routes, so the map shows the van route instead.
 */
class TripDetailsMapElementsMapper {

    fun map(tripDetails: TripDetailsUIModel): MapElements? {
        if (tripDetails.legRoutes.isEmpty()) return null
        return MapElements(
            tripDetails.legRoutes.mapIndexed { index, route ->
                if (route.legType == MultiLegType.WALKING.type) {
                    MapElement(key = elementId(index), value = ProposalStraightWalkingPolyline(route.points))
                } else {
                    MapElement(
                        key = elementId(index),
                        value = RoutePolyline(alpha = 1f, polylinePoints = route.points, color = route.color ?: Color.BLACK),
                    )
                }
            }
        )
    }

    companion object {
        fun elementId(index: Int) = "trip_details_leg_$index"
    }
}
