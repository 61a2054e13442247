package via.rider.features.service_area.model

/**
 * The city's service area: every polygon, the ones the rider may pick by hand, and the settings
 * sent with them.
 */
data class ServiceArea(
    val polygons: List<ServicePolygon>,
    val settings: ServiceAreaSettings?,
) {
    val selectablePolygons: List<ServicePolygon>
        get() = polygons.filter { it.isSelectable }
}
