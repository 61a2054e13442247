/*
 * Turns the server's service area response into the map model by converting each polygon entity
 * into a ServicePolygon, keeping list order, and passing the settings through unchanged.
 */
package via.rider.features.service_area.mapper

import via.rider.features.service_area.model.ServiceArea
import via.rider.features.service_area.model.ServicePolygon
import via.rider.frontend.response.ServiceAreaResponse

class ServiceAreaMapper {

    /**
     * A null label becomes an empty string, and a null permitted-id list becomes empty, which
     * ServicePolygon reads as any destination; each point is converted through googleStyleLatLng.
     */
    operator fun invoke(response: ServiceAreaResponse): ServiceArea = ServiceArea(
        polygons = response.polygons.map { entity ->
            ServicePolygon(
                id = entity.id,
                label = entity.label.orEmpty(),
                latLngList = entity.points.map { it.googleStyleLatLng },
                style = entity.style,
                isOverlay = entity.isOverlay,
                isAirport = entity.isAirport,
                isManualWhitelistSelection = entity.isManualWhitelistSelection,
                isSelectable = entity.isSelectable,
                permittedDestinationPolygonIds = entity.permittedDestinationPolygonIds.orEmpty()
            )
        },
        settings = response.settings
    )
}
