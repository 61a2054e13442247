package via.rider.frontend.entity.pois.enums

/**
 * How a point of interest is drawn on the map; the server sends the constant's name.
 */
enum class DisplayOnMapType {
    DISPLAY_ICON_AND_LABEL,
    DISPLAY_ICON_ONLY,
}
