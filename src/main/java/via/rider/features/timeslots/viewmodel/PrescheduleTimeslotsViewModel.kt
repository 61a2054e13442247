/*
 * Drives the prescheduling timeslot picker: it finds out which timeslot methods are supported,
 * fetches timeslots for each of them in parallel on the IO dispatcher, stores the results in
 * legacyTimeslotsRepository and posts picker states through LiveData. A ride schedule is held in
 * memory while the picker is open and written to rideScheduleRepository only in confirmSelection.
 * onScheduleChanged reads the response map that fetchTimeslots filled, so it has no effect until a
 * fetch has completed. The selected method resolves to proposalFlowHelperRepository's override
 * first and legacyTimeslotsRepository's stored value second.
 */
package via.rider.features.timeslots.viewmodel

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.res.Resources
import android.text.format.DateUtils
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.ridewithvia.lou.saintlouis.R

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import java.util.Date

import org.joda.time.Instant

import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.features.common.repository.OriginDestinationRepository
import via.rider.features.common.use_case.GetCityIdFromLocationUseCase
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.timeslots.model.PickerLoadingState
import via.rider.features.timeslots.model.TimeslotsPickerState
import via.rider.features.timeslots.model.TimeslotsPickerStates
import via.rider.features.timeslots.repo.TimeslotsMethodsRepository
import via.rider.features.timeslots.repo.TimeslotsRepository
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.PreschedulingTimeslotsRepository
import via.rider.repository.RideScheduleRepository
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.analytics.states.prescheduling.SchedulerOpenAnalyticsSource

@HiltViewModel
class PrescheduleTimeslotsViewModel @Inject constructor(
    private val resources: Resources,
    private val timeslotsRepository: TimeslotsRepository,
    private val timeslotsMethodsRepository: TimeslotsMethodsRepository,
    private val legacyTimeslotsRepository: PreschedulingTimeslotsRepository,
    private val rideScheduleRepository: RideScheduleRepository,
    private val getCityIdFromLocation: GetCityIdFromLocationUseCase,
    private val proposalFlowHelperRepository: ExtraPassengersRepository,
    private val originDestinationRepository: OriginDestinationRepository,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository,
) : ViewModel() {
    private val tripStateMachine = TripStateMachine.getInstance()
    private val pickerStateLiveData = MutableLiveData<TimeslotsPickerState>()
    /**
     * Observers of getPickerState skip a state equal to the previous one, while
     * scheduleButtonVisible maps every raw post, duplicates included.
     */
    private val pickerStateUpdates: LiveData<TimeslotsPickerState> = pickerStateLiveData.distinctUntilChanged()
    /**
     * The schedule button is hidden only while the loading state is current.
     */
    val scheduleButtonVisible: LiveData<Boolean> = pickerStateLiveData.map { it !is PickerLoadingState }

    private val recurringAvailabilityFlow = MutableStateFlow(false)
    val recurringAvailabilityState: StateFlow<Boolean> = recurringAvailabilityFlow

    // Ride schedule kept in memory while the picker is open; saved to the repository in confirmSelection().
    private var cachedRideSchedule: RideSchedule? = null

    /**
     * Loads the schedule lazily; if the repository returns null, nothing is cached and the next
     * call asks the repository again.
     */
    fun getOrLoadRideSchedule(): RideSchedule? {
        if (cachedRideSchedule == null) {
            cachedRideSchedule = rideScheduleRepository.getRideSchedule()
        }
        return cachedRideSchedule
    }

    /**
     * Evaluated once at construction, so later changes to isSearchFlow do not change the reported
     * source.
     */
    private val schedulerOpenSource =
        if (proposalFlowHelperRepository.isSearchFlow) {
            SchedulerOpenAnalyticsSource.SEARCH
        } else {
            SchedulerOpenAnalyticsSource.HOME
        }

    /**
     * The override wins whenever it is non-null; the result is null only when both sources are
     * null.
     */
    fun getSelectedTimeslotMethod(): String? {
        return proposalFlowHelperRepository.selectedMethodOverride
            ?: legacyTimeslotsRepository.selectedTimeslotMethod
    }

    fun getSchedulerOpenSource() = schedulerOpenSource

    fun fetchTimeslots() {
        // Without an origin nothing is fetched and no state is posted, while a null destination is
        // passed through to both repositories.
        val originLatLng = originDestinationRepository.originLatLng ?: return
        val destinationLatLng = originDestinationRepository.destinationLatLng

        // Any exception in the block goes to handleError, which only logs it, so the picker keeps
        // whatever state was posted last.
        viewModelScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, error ->
            handleError(error)
        }) {
            // postValue is used because this runs off the main thread.
            pickerStateLiveData.postValue(PickerLoadingState)
            val cityId = getCityIdFromLocation(originLatLng).toLong()

            val pickupDestinationMethodsResponse = if (localFeatureToggleRepository.isPreschedulingV3Enabled()) {
                timeslotsMethodsRepository.getPrescheduledTimeslotsMethods(
                    cityId,
                    originLatLng,
                    destinationLatLng,
                )
            } else {
                null
            }

            // When the toggle is off or the response is null, exactly one method, "none", is
            // requested.
            val supportedTimeslotsMethods = pickupDestinationMethodsResponse?.supportedTimeslotsMethods ?: listOf("none")

            legacyTimeslotsRepository.setSupportedTimeslotMethods(supportedTimeslotsMethods)

            // Request the timeslots of every method in parallel, then collect them in order
            val responseMap = supportedTimeslotsMethods.map { method ->
                async {
                    method to timeslotsRepository.getPrescheduledTimeslots(
                        method,
                        cityId,
                        originLatLng,
                        destinationLatLng,
                    )
                }
            }.map { it.await() }.toMap()

            // putAll merges into the existing map, so entries from earlier fetches stay and are
            // overwritten only under the same method key.
            legacyTimeslotsRepository.responseMap.putAll(responseMap)

            // With the toggle off, the selection is forced to "none", which is the only key
            // fetched in that case.
            legacyTimeslotsRepository.setSelectedTimeslotMethod(
                if (localFeatureToggleRepository.isPreschedulingV3Enabled()) {
                    getSelectedTimeslotMethod()
                } else {
                    "none"
                }
            )
            // If the selected method is not among the fetched keys, the response is null and
            // recurring rides are reported as unavailable.
            val currentResponse = responseMap[legacyTimeslotsRepository.getSelectedTimeslotMethod()]
            val daysAhead = currentResponse?.daysAheadToPreventRecurringRides
            // Here any non-null value counts as available, including 0. For example, null gives
            // false and a subtitle formatted with 0, while 3 gives true and an empty subtitle.
            val recurringDaysAvailable = daysAhead != null

            pickerStateLiveData.postValue(
                TimeslotsPickerStates.RecurringAvailableState(
                    recurringDaysAvailable,
                    buildRecurringSubtitle(
                        isRecurringDaysAvailable = recurringDaysAvailable,
                        daysAheadToPreventRecurringRides = daysAhead ?: 0,
                    ),
                )
            )
        }
    }

    fun getPickerState(): LiveData<TimeslotsPickerState> {
        return pickerStateUpdates
    }

    private fun handleError(error: Throwable) {
        // Logging is dispatched to the main thread because the error handler runs on the
        // coroutine's IO thread.
        viewModelScope.launch(Dispatchers.Main) {
            Log.e("PrescheduleTimeslotsViewModel", "Failed to load timeslots", error)
        }
    }

    /**
     * Runs on viewModelScope's default main dispatcher and returns without posting when there is
     * no response, no day count, a count of zero or less, no schedule, or no start time.
     */
    fun onScheduleChanged(): Job = viewModelScope.launch {
        val selectedTimeslotMethodResponse =
            legacyTimeslotsRepository.responseMap[getSelectedTimeslotMethod()]
        val daysAheadToPreventRecurringRides =
            selectedTimeslotMethodResponse?.daysAheadToPreventRecurringRides ?: return@launch

        if (daysAheadToPreventRecurringRides > 0) {
            val rideSchedule = getOrLoadRideSchedule() ?: return@launch

            val classicStartTime = rideSchedule.startTime ?: return@launch
            // DAY_IN_MILLIS is a Long, so the product is computed in Long. For example, 2 days
            // gives a threshold of now plus 172,800,000 ms, and the start time must be strictly
            // after it.
            val minimumThreshold =
                Date(Instant.now().millis + daysAheadToPreventRecurringRides * DateUtils.DAY_IN_MILLIS)

            val recurringDaysAvailable: Boolean =
                classicStartTime.after(minimumThreshold)

            pickerStateLiveData.postValue(
                TimeslotsPickerStates.RecurringWindowState(
                    recurringDaysAvailable,
                    buildRecurringSubtitle(
                        isRecurringDaysAvailable = recurringDaysAvailable,
                        daysAheadToPreventRecurringRides = daysAheadToPreventRecurringRides,
                    ),
                )
            )
        }
    }

    /**
     * The order matters: the resolved method, including any override, is written back, the
     * schedule is saved, the confirmation flag is set, and clearing the cache last makes the next
     * read reload the saved schedule from the repository.
     */
    fun confirmSelection() {
        // Sync cached state to repositories on explicit user confirmation
        val method = getSelectedTimeslotMethod()
        legacyTimeslotsRepository.setSelectedTimeslotMethod(method)
        getOrLoadRideSchedule()?.let { rideScheduleRepository.save(it) }
        proposalFlowHelperRepository.isUserConfirmedSchedule = true
        cachedRideSchedule = null
    }

    /**
     * Passing null drops the cached schedule, so the next getOrLoadRideSchedule reloads it from
     * the repository.
     */
    fun setRideSchedule(rideSchedule: RideSchedule?) {
        cachedRideSchedule = rideSchedule
    }

    fun setSelectedMethodOverride(value: String?) {
        proposalFlowHelperRepository.selectedMethodOverride = value
    }

    fun setPickerState(timeslotsPickerState: TimeslotsPickerState) {
        // postValue lets this be called from any thread, and if several posts happen before the
        // main thread runs, only the last one is delivered.
        pickerStateLiveData.postValue(timeslotsPickerState)
    }

    /**
     * Returns an empty string when recurring rides are allowed; otherwise the blocked message is
     * formatted with the day count, for example 5.
     */
    private fun buildRecurringSubtitle(
        isRecurringDaysAvailable: Boolean,
        daysAheadToPreventRecurringRides: Int,
    ): String = if (isRecurringDaysAvailable) {
        ""
    } else {
        resources.getString(
            R.string.scheduler_subtitle_recurring_ride_blocked
        ).run {
            format(daysAheadToPreventRecurringRides)
        }
    }
}
