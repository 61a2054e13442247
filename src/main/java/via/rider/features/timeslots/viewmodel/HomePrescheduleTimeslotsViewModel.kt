/*
 * Drives the home-screen prescheduled booking flow. It walks the rider through drawer steps for
 * extra passengers, timeslot and booking details, then requests a preschedule proposal and
 * forwards the response to the trip state machine. validatePrescheduledRide is the hub: each
 * drawer it opens calls back into it, so the pending steps are checked again from the top until
 * none is left. Back presses and failed validation both become a back-button event on the
 * TripStateMachine singleton. Error flows come from the ErrorFlowHolder taken from
 * ProposalComponent, which also receives API errors from the proposal request.
 */
package via.rider.features.timeslots.viewmodel

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.Context

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.StateFlow

import via.rider.features.booking_details.ui.BookingDetailsDrawerScreen
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.extra_passengers.ui.PassengersDrawerScreen
import via.rider.features.proposal.di.ProposalComponent
import via.rider.features.proposal.ui.ProposalsLoadingDrawerScreen
import via.rider.features.timeslots.analytics.RideNotAvailableAnalyticsEvent
import via.rider.features.timeslots.analytics.ValidationRideNotAvailableSource
import via.rider.features.timeslots.analytics.ValidationRideNotAvailableType
import via.rider.features.timeslots.ui.TimeslotsPickerDrawerScreen
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.error.AccountInactiveError
import via.rider.frontend.error.UnsupportedAppVersion
import via.rider.frontend.response.ValidatePrescheduledRideResponse
import via.rider.infra.frontend.error.APIError
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.PreschedulingTimeslotsRepository
import via.rider.repository.ProposalsRepository
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.analytics.states.prescheduling.SchedulerOpenAnalyticsSource
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.proposal.ValidatePreschedulesRideResponseEvent
import via.rider.util.ClientUtil
import via.rider.viewmodel.ErrorFlowHolder
import via.statemachine.Event

@HiltViewModel
class HomePrescheduleTimeslotsViewModel @Inject constructor(
    application: Context,
    private val credentialsRepository: CredentialsRepository,
    private val clientUtil: ClientUtil,
    private val proposalsRepository: ProposalsRepository,
    private val scheduleRepository: RideScheduleRepository,
    private val legacyTimeslotsRepository: PreschedulingTimeslotsRepository,
    private val proposalFlowHelperRepository: ExtraPassengersRepository,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository,
    private val drawerRouter: DrawerRouter,
) : ViewModel() {
    private val context: Context = application
    /**
     * Taken from singletons rather than injected, so these see the same state as other users of
     * the same instances.
     */
    private val tripStateMachine: TripStateMachine = TripStateMachine.instance
    private val repositoriesContainer = RepositoriesContainer.getInstance()
    private val errorHandler: ErrorFlowHolder = ProposalComponent.get(application).errorFlowHolder()

    /**
     * Street-hail flows are reported as SEARCH and all others as HOME. This value is passed to the
     * timeslot picker as its open source.
     */
    private fun schedulerOpenSource(): SchedulerOpenAnalyticsSource =
        if (proposalFlowHelperRepository.isStreetHailFlow()) {
            SchedulerOpenAnalyticsSource.SEARCH
        } else {
            SchedulerOpenAnalyticsSource.HOME
        }

    /**
     * Either toggle is enough to enable the step, but the repository's notes-skipped flag turns it
     * off regardless of the toggles.
     */
    private fun shouldShowNotesStep(): Boolean {
        val isNotesFeatureEnabled =
            localFeatureToggleRepository.isShowTravelReasonPopup ||
                localFeatureToggleRepository.isPickupAndDropoffNotesEnabled
        return isNotesFeatureEnabled && !proposalFlowHelperRepository.isNotesStepSkipped()
    }

    /**
     * Worked cases. With plus-one types disabled, max passengers 3 and a null plusOneCount, the
     * count is treated as 0, so the step is shown. With plus-one types enabled but the step not
     * allowed, the second condition becomes false || false, so the else branch returns false.
     */
    private fun shouldAddExtraPassengers(): Boolean =
        if (localFeatureToggleRepository.isPlusOneTypesEnabled &&
            localFeatureToggleRepository.isAddExtraPassengerStepAllowed
        ) {
            // Plus-one types flow: show the step until passengers have been picked.
            !proposalFlowHelperRepository.arePassengersPicked().value
        } else if (
            !localFeatureToggleRepository.isPlusOneTypesEnabled ||
            localFeatureToggleRepository.isAddExtraPassengerStepAllowed
        ) {
            // Passenger count flow: show the step when more than one passenger is allowed and none is selected yet.
            localFeatureToggleRepository.maxAllowedPassengersCount > 1 &&
                (repositoriesContainer.concessionPlusOneResponseManager.plusOneCount().value ?: 0) < 1
        } else {
            // Plus-one types enabled but the step is not allowed.
            false
        }

    /**
     * Requires schedule booking to be offered without immediate booking, and no timeslot chosen
     * yet. When both booking types are offered, the picker is never inserted by this check.
     */
    private fun shouldShowTimeslotsPicker(): Boolean =
        legacyTimeslotsRepository.containsScheduleBookingType() &&
            !legacyTimeslotsRepository.containsImmediateBookingType() &&
            !proposalFlowHelperRepository.isTimeslotSelected()

    // Forwards the validation response to the trip state machine
    private fun dispatchValidationResponse(response: ValidatePrescheduledRideResponse) {
        // The response travels as the event payload, and the state machine decides what follows.
        tripStateMachine.dispatch(
            Event
                .Builder(ValidatePreschedulesRideResponseEvent::class.java)
                .setPayload(response),
        )
    }

    fun onBackButtonClicked() {
        tripStateMachine.dispatch(Event.Builder(ClickActivityBackButtonEvent::class.java))
    }

    fun accountInactiveErrorFlow(): StateFlow<AccountInactiveError> = errorHandler.accountInactiveErrors()

    fun apiErrorFlow(): StateFlow<APIError> = errorHandler.apiErrors()

    fun throwableErrorFlow(): StateFlow<Throwable> = errorHandler.generalErrors()

    fun unsupportedAppVersionFlow(): StateFlow<UnsupportedAppVersion> = errorHandler.unsupportedAppVersionErrors()

    /**
     * The stored schedule is cleared first so that an earlier selection does not carry into this
     * picker. The source is fixed to ON_DEMAND_NOT_AVAILABLE no matter which flow is active.
     */
    fun onBookNowClicked() {
        scheduleRepository.clear()
        drawerRouter.show(
            TimeslotsPickerDrawerScreen(
                SchedulerOpenAnalyticsSource.ON_DEMAND_NOT_AVAILABLE,
                { validatePrescheduledRide() },
                { onBackButtonClicked() },
            ),
        )
    }

    /**
     * The exception is not inspected. Every validation failure is handled the same way, as a back
     * press.
     */
    fun onValidationFailed(exception: Exception) {
        onBackButtonClicked()
    }

    fun forceValidatePrescheduledRide() {
        // The force flag is set in the repository before the step chain runs, so the eventual
        // proposal request sees it. Nothing here resets it.
        proposalFlowHelperRepository.setForceValidation(true)
        validatePrescheduledRide()
    }

    fun onScheduleButtonClicked() {
        drawerRouter.show(
            TimeslotsPickerDrawerScreen(
                schedulerOpenSource(),
                { validatePrescheduledRide() },
                { onBackButtonClicked() },
            ),
        )
    }

    /**
     * Only three announcement ids are tracked. For example, "scheduled_time_not_available" maps to
     * DEPART_TIMESLOT_NOT_AVAILABLE, while null or any other id returns early and sends no event.
     */
    fun trackRideNotAvailable(announcementId: String?) {
        val type =
            when (announcementId) {
                "on_demand_ride_not_available" -> {
                    ValidationRideNotAvailableType.ON_DEMAND_NOT_AVAILABLE
                }

                "scheduled_ride_not_available" -> {
                    ValidationRideNotAvailableType.SCHEDULED_NOT_AVAILABLE
                }

                "scheduled_time_not_available" -> {
                    ValidationRideNotAvailableType.DEPART_TIMESLOT_NOT_AVAILABLE
                }

                else -> {
                    return
                }
            }
        RideNotAvailableAnalyticsEvent(
            source =
                if (proposalFlowHelperRepository.isStreetHailFlow()) {
                    ValidationRideNotAvailableSource.SEARCH
                } else {
                    ValidationRideNotAvailableSource.HOME
                },
            type = type,
        ).track()
    }

    // Walks through the passengers, timeslot and booking details steps before requesting the proposal
    fun validatePrescheduledRide() {
        // The order is fixed: passengers, then timeslot, then notes. Each branch shows one drawer
        // and returns, and that drawer's callback re-enters this method. Because the checks read
        // repository state, a step stops appearing once its data is set. When shouldSkipFlowSteps
        // is true, all three steps are bypassed and the code goes straight to the request.
        if (shouldAddExtraPassengers() && !proposalFlowHelperRepository.shouldSkipFlowSteps()) {
            drawerRouter.show(
                PassengersDrawerScreen(
                    localFeatureToggleRepository.isPlusOneTypesEnabled,
                    onButtonClick = { validatePrescheduledRide() },
                ),
            )
            return
        }
        if (shouldShowTimeslotsPicker() && !proposalFlowHelperRepository.shouldSkipFlowSteps()) {
            drawerRouter.show(
                TimeslotsPickerDrawerScreen(
                    schedulerOpenSource(),
                    { validatePrescheduledRide() },
                    { onBackButtonClicked() },
                ),
            )
            return
        }
        if (shouldShowNotesStep() && !proposalFlowHelperRepository.shouldSkipFlowSteps()) {
            drawerRouter.show(BookingDetailsDrawerScreen { validatePrescheduledRide() })
            return
        }
        // The loading drawer is shown before the asynchronous request, so it stays up until the
        // state machine or an error handler moves the UI on.
        drawerRouter.show(ProposalsLoadingDrawerScreen())
        // Missing credentials are unwrapped to null and passed on. On success the response goes to
        // dispatchValidationResponse. A null error is dropped without reaching the error handler,
        // so no error flow is updated in that case.
        proposalsRepository.requestPrescheduleProposal(
            credentialsRepository.credentials.orElse(null) as WhoAmI?,
            clientUtil.clientDetails(),
            repositoriesContainer.cityRepository.currentCityId(),
            proposalFlowHelperRepository.extraPassengers(),
            repositoriesContainer.concessionPlusOneResponseManager.selectedPlusOnes(),
            repositoriesContainer.travelReasonRepository.lastTravelReason,
            scheduleRepository.rideSchedule,
            legacyTimeslotsRepository.selectedTimeslotMethod,
            { response -> dispatchValidationResponse(response) },
            { error ->
                if (error != null) {
                    errorHandler.handleApiError(error)
                }
            },
        )
    }

    companion object
}
