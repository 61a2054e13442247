package via.rider.model

/**
 * Analytics names of the favorite types (0 other, 1 work, 2 home); -1 stands for "not a
 * favorite".
 */
enum class FavoriteTypeName(val value: Int, val analyticsName: String) {
    NONE(-1, "N/A"),
    OTHER(0, "Other"),
    WORK(1, "Work"),
    HOME(2, "Home");

    companion object {
        @JvmStatic
        fun fromValue(value: Int): String = (values().firstOrNull { it.value == value } ?: NONE).analyticsName
    }
}
