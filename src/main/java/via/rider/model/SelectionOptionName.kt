package via.rider.model

/**
 * Analytics names of how the rider picked an address.
 */
enum class SelectionOptionName(val value: Int, val analyticsName: String) {
    SEARCH(0, "search"),
    MAP(1, "map"),
    SUGGESTION(2, "suggestion");

    companion object {
        @JvmStatic
        fun fromValue(value: Int): String = (values().firstOrNull { it.value == value } ?: SEARCH).analyticsName
    }
}
