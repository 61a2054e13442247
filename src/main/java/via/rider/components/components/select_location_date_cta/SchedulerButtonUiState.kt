package via.rider.components.components.select_location_date_cta

/**
 * Empty: the city offers no scheduling, so only the location is shown.
 */
sealed class SchedulerButtonUiState {
    data class Selected(val state: SchedulerButtonState) : SchedulerButtonUiState()
    object Empty : SchedulerButtonUiState()
}
