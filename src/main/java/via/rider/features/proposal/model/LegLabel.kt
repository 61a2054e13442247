package via.rider.features.proposal.model

/**
 * Labels a leg can carry; [value] is the server's.
 */
enum class LegLabel(val value: String) {
    SHORT_CONNECTION("short_connection"),
    HIGH_DEMAND("high_demand");

    companion object {
        fun fromValue(value: String): LegLabel? = values().firstOrNull { it.value == value }
    }
}
