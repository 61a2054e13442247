package via.rider.features.proposal.model

/**
 * The ride time as the proposal footer shows it. [scheduleSubtitle] is null for a ride now.
 */
data class RideScheduleUiModel(
    val scheduleTitle: String,
    val scheduleSubtitle: String?,
    private val isDefault: Boolean,
    private val isSchedulingAvailable: Boolean,
) {
    fun canSchedule(): Boolean = isSchedulingAvailable

    fun scheduleDescription(): String = listOfNotNull(scheduleTitle, scheduleSubtitle).joinToString(", ")

    /**
     * True for a ride now, the schedule every proposal starts with.
     */
    fun isDefaultSchedule(): Boolean = isDefault
}

typealias ProposalFooterState = RideScheduleUiModel
