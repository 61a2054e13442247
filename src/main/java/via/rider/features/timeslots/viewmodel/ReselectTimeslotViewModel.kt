/*
 * Holds the method list in a StateFlow: Loading, then Loaded with the stored method preselected,
 * or Error. selectMethod changes only this in-memory selection. confirmTimeslot writes it to the
 * prescheduling repository, and onBackPressReceived restores it from there. Slots are read from
 * that repository's responseMap, keyed by method, which is the map TimeslotsUseCase writes to.
 */
package via.rider.features.timeslots.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import via.rider.features.timeslots.di.TimeslotsEntryPoint
import via.rider.features.timeslots.state.TimeslotsState
import via.rider.frontend.entity.timeslots.Timeslot
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent

/**
 * Lets the rider pick the timeslot method again for the trip being set up. Nothing is stored until
 * [confirmTimeslot].
 */
class ReselectTimeslotViewModel(application: Application) : AndroidViewModel(application) {
    private val entryPoint = TimeslotsEntryPoint.of(application)
    private val legacyTimeslotsRepository = entryPoint.preschedulingTimeslotsRepository()
    /**
     * Starts as Loading so collectors see Loading until the launched load assigns its result.
     */
    private val state = MutableStateFlow<TimeslotsState>(TimeslotsState.Loading)

    val timeslotsState: StateFlow<TimeslotsState> = state

    /**
     * The trip's back button presses while the picker is shown.
     */
    val onBackPressed: Flow<Unit> = callbackFlow {
        // callbackFlow is cold, so each collector subscribes on its own, and awaitClose cancels
        // that subscription when collection stops.
        val subscription = TripStateMachine.getInstance().subscribeToEventDispatched { event ->
            if (event is ClickActivityBackButtonEvent) trySend(Unit)
        }
        awaitClose { subscription.cancel() }
    }

    init {
        // Runs at construction, so the methods are loaded for the pickup set at that moment.
        loadMethods()
    }

    /**
     * Does nothing unless the methods are Loaded, and does not check that the method is in the
     * list.
     */
    fun selectMethod(method: String) {
        (state.value as? TimeslotsState.Loaded)?.let { state.value = it.copy(selectedMethod = method) }
    }

    /**
     * The fetched slots of [method]; none before they are fetched.
     */
    fun timeslotsOf(method: String?): List<Timeslot> =
        legacyTimeslotsRepository.responseMap[method]?.timeslots.orEmpty()

    /**
     * With no selection, the stored method stays as it was.
     */
    fun confirmTimeslot() {
        (state.value as? TimeslotsState.Loaded)?.selectedMethod?.let {
            legacyTimeslotsRepository.selectedTimeslotMethod = it
        }
    }

    /**
     * Back drops the unconfirmed pick.
     */
    fun onBackPressReceived() {
        (state.value as? TimeslotsState.Loaded)?.let {
            // Puts back the stored method, which may be null, so an unconfirmed pick is dropped.
            state.value = it.copy(selectedMethod = legacyTimeslotsRepository.selectedTimeslotMethod)
        }
    }

    private fun loadMethods() {
        val originDestination = entryPoint.originDestinationRepository()
        val origin = originDestination.originLatLng
        // Without a pickup no request is made and the state becomes Error at once.
        if (origin == null) {
            state.value = TimeslotsState.Error(IllegalStateException("No pickup set"))
            return
        }
        viewModelScope.launch {
            // try is used as an expression, so success and failure both end in one assignment.
            state.value = try {
                val cityId = entryPoint.getCityIdFromLocationUseCase()(origin)
                val methods = entryPoint.timeslotsMethodsRepository()
                    .getPrescheduledTimeslotsMethods(cityId, origin, originDestination.destinationLatLng)
                    .supportedTimeslotsMethods
                    .orEmpty()
                // A null method list becomes an empty Loaded list, and the stored method is
                // preselected even if it is not in that list.
                TimeslotsState.Loaded(methods, legacyTimeslotsRepository.selectedTimeslotMethod)
            } catch (e: Exception) {
                TimeslotsState.Error(e)
            }
        }
    }
}
