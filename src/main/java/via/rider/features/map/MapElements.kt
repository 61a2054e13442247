package via.rider.features.map

/**
 * Something drawn on the map for a feature.
 */
interface MapElement

/**
 * The items a feature draws on the map.
 */
data class MapElements(val items: List<MapElement> = emptyList())
