package via.rider.features.timeslots.model

/**
 * What the timeslots picker shows above its slots.
 */
sealed interface TimeslotsPickerState

object PickerLoadingState : TimeslotsPickerState

object TimeslotsPickerStates {
    /**
     * Whether the selected method offers recurring rides at all.
     */
    data class RecurringAvailableState(
        val isRecurringAvailable: Boolean,
        val subtitle: String,
    ) : TimeslotsPickerState

    /**
     * Whether the chosen start time lies far enough ahead for a recurring ride.
     */
    data class RecurringWindowState(
        val isRecurringAvailable: Boolean,
        val subtitle: String,
    ) : TimeslotsPickerState
}
