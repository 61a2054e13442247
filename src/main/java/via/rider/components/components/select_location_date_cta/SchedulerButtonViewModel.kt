package via.rider.components.components.select_location_date_cta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.PreschedulingTimeslotsRepository
import via.rider.repository.RideScheduleRepository

/**
 * The home screen's scheduler button, following the schedule the rider chose.
 */
@HiltViewModel
class SchedulerButtonViewModel @Inject constructor(
    private val featureToggleRepository: LocalFeatureToggleRepository,
    private val preschedulingTimeslotsRepository: PreschedulingTimeslotsRepository,
) : ViewModel() {
    private val rideScheduleRepository = RideScheduleRepository.getInstance()

    private val uiStateFlow: StateFlow<SchedulerButtonUiState> = rideScheduleRepository.updates
        .map { toUiState(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, toUiState(rideScheduleRepository.rideSchedule))

    fun uiState(): StateFlow<SchedulerButtonUiState> = uiStateFlow

    /**
     * Scheduling is offered as on the proposals footer (prescheduling v3 or a schedule booking
     * type). A chosen start time shows as Modified; without one, a city that books scheduled
     * rides only asks When.
     */
    private fun toUiState(rideSchedule: RideSchedule?): SchedulerButtonUiState {
        val canSchedule = featureToggleRepository.isPreschedulingV3Enabled() ||
            preschedulingTimeslotsRepository.containsScheduleBookingType()
        if (!canSchedule) {
            return SchedulerButtonUiState.Empty
        }
        val state = when {
            rideSchedule?.startTime != null -> SchedulerButtonState.Modified
            !preschedulingTimeslotsRepository.containsImmediateBookingType() &&
                preschedulingTimeslotsRepository.containsScheduleBookingType() -> SchedulerButtonState.When
            else -> SchedulerButtonState.Now
        }
        return SchedulerButtonUiState.Selected(state)
    }
}
