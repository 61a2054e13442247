package via.rider.features.extra_passengers.di.repository

import kotlinx.coroutines.flow.MutableStateFlow
import via.rider.managers.ConcessionPlusOneResponseManager

/**
 * What the booking flow remembers between its steps: whether the rider is searching addresses, the
 * passengers and timeslot steps already done, and the requests to leave the passengers step.
 */
class ExtraPassengersRepository(
    private val plusOneResponseManager: ConcessionPlusOneResponseManager,
) {
    private var addressesExpanded = false
    private var forceValidation = false
    private var notesStepSkipped = false
    private val passengersPicked = MutableStateFlow(false)
    private val backPressed = MutableStateFlow(false)
    private val closeRequested = MutableStateFlow(false)

    var selectedMethodOverride: String? = null

    var isUserConfirmedSchedule: Boolean = false

    /**
     * The rider started from the address search rather than the home screen.
     */
    val isSearchFlow: Boolean
        get() = addressesExpanded

    fun setAddressesExpanded(expanded: Boolean) {
        addressesExpanded = expanded
    }

    fun isInSearch(): Boolean = addressesExpanded

    fun isStreetHailFlow(): Boolean = addressesExpanded

    fun isNotesStepSkipped(): Boolean = notesStepSkipped

    /**
     * The notes step was done, so this booking does not ask for it again.
     */
    fun skipNotesStep() {
        notesStepSkipped = true
    }

    fun arePassengersPicked(): MutableStateFlow<Boolean> = passengersPicked

    fun isTimeslotSelected(): Boolean = isUserConfirmedSchedule

    fun setForceValidation(force: Boolean) {
        forceValidation = force
    }

    /**
     * A forced validation books without asking for passengers, timeslot or notes again.
     */
    fun shouldSkipFlowSteps(): Boolean = forceValidation

    /**
     * The riders besides the one booking.
     */
    fun extraPassengers(): Int = plusOneResponseManager.plusOneCount().value ?: 0

    fun backPressedFlow(): MutableStateFlow<Boolean> = backPressed

    fun closeRequestedFlow(): MutableStateFlow<Boolean> = closeRequested

    /**
     * Forgets the steps of the booking that ended.
     */
    fun reset() {
        forceValidation = false
        notesStepSkipped = false
        selectedMethodOverride = null
        isUserConfirmedSchedule = false
        passengersPicked.value = false
        backPressed.value = false
        closeRequested.value = false
    }

    /**
     * [reset], and the search is over too.
     */
    fun clear() {
        reset()
        addressesExpanded = false
    }
}
