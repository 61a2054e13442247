package via.rider.model

/**
 * Analytics names of the kind of search result the rider picked after typing.
 */
enum class TypeInTypeName(val value: Int, val analyticsName: String) {
    ADDRESS(0, "address"),
    FAVORITE(1, "favorite"),
    HISTORY(2, "history"),
    AIRPORT(3, "airport"),
    POI(4, "poi");

    companion object {
        @JvmStatic
        fun fromValue(value: Int): String = (values().firstOrNull { it.value == value } ?: ADDRESS).analyticsName
    }
}
