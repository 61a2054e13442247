package via.rider.features.map

/**
 * Something drawn on the map for a feature, under a key that stays the same across updates so the
 * map can move it instead of drawing it again.
 */
data class MapElement<T>(val key: String, val value: T)

/**
 * The items a feature draws on the map.
 */
data class MapElements(val elements: List<MapElement<*>> = emptyList())
