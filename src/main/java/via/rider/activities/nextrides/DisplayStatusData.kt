package via.rider.activities.nextrides

/**
 * Type and title of a status to display.
 */
data class DisplayStatusData(
    val type: String?,
    val title: String?,
) {
    /**
     * True only when both values are non-null. Empty strings still count as complete.
     */
    val isComplete: Boolean
        get() = type != null && title != null
}
