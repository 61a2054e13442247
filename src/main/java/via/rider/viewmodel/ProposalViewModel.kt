/*
 * Drives the ride-proposal screens from the trip state machine. onStateChanged inspects each new
 * state and either sends a request (proposals, accept, terms, web verification) or posts a view
 * action that shows a dialog or starts an activity. Server callbacks and user taps go back into
 * the machine as dispatched events. Results reach the UI through StateFlows and Compose states
 * such as sectionsFlow, selectedProposalIdFlow, expiredProposal and noncePaymentRequest. When a
 * proposal list appears, onProposalsListShown maps the response into sections, selects the first
 * card and starts an expiry countdown; the init collector reacts to the countdown finishing by
 * expiring sections or the whole list. Booking goes through an optional terms check, then
 * selectProposalAndReset publishes a NoncePaymentRequest that startNoncePaymentFlow turns into a
 * payment-nonce event for the machine.
 */
package via.rider.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import com.ridewithvia.lou.saintlouis.R
import java.util.Arrays
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import via.rider.AppComponent
import via.rider.ViaRiderApplication
import via.rider.account.data_manager.AccountDataManager
import via.rider.activities.EditCreditCardActivity
import via.rider.activities.PromoCodesActivity
import via.rider.activities.WebVerificationActivity
import via.rider.activities.multileg.MultiLegBottomViewData
import via.rider.analytics.AnalyticsLogger
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.analytics.logs.trip.ProposalReceivedAnalyticsLog
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.dialog.dialogs.AnnouncementDialog
import via.rider.dialog.dialogs.ApiErrorDialog
import via.rider.dialog.dialogs.BusStationDialog
import via.rider.dialog.dialogs.BusStationDialogData
import via.rider.dialog.dialogs.EmailVerificationDialog
import via.rider.eventbus.event.AcceptProposalFailedEvent
import via.rider.eventbus.event.SearchingForDriverActivityOpenedEvent
import via.rider.eventbus.event.VoucherCodeErrorShownEvent
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.dialog.ProposalDialogNavigator
import via.rider.features.map.MapElements
import via.rider.features.payment_methods.PaymentMethodsDiModule
import via.rider.features.payments.errors.PaymentCancelFlowException
import via.rider.features.payments.providers.PaymentClientsContainer
import via.rider.features.price_breakdown.PriceBreakdown
import via.rider.features.proposal.analytics.ProposalAnalyticsData
import via.rider.features.proposal.analytics.ProposalAnalyticsDataFactory
import via.rider.features.proposal.analytics.ProposalClickedAnalyticsEvent
import via.rider.features.proposal.analytics.ProposalSelectedAnalyticsEvent
import via.rider.features.proposal.analytics.ProposalTermsShownAnalyticsEvent
import via.rider.features.proposal.analytics.ProposalsScreenLaunchAnalyticsEvent
import via.rider.features.proposal.di.ProposalDiModule
import via.rider.features.proposal.mapper.ProposalScheduleMapper
import via.rider.features.proposal.mapper.ProposalSectionMapper
import via.rider.features.proposal.mapper.SelectedProposalTextMapper
import via.rider.features.proposal.model.BaseProposalType
import via.rider.features.proposal.model.ExpiredProposal
import via.rider.features.proposal.model.NoLongerAvailableItem
import via.rider.features.proposal.model.ProposalCardUiModel
import via.rider.features.proposal.model.ProposalId
import via.rider.features.proposal.model.ProposalListItem
import via.rider.features.proposal.model.ProposalSections
import via.rider.features.proposal.model.RideScheduleUiModel
import via.rider.features.proposal.model.SectionType
import via.rider.features.proposal.ui.ProposalDrawerScreen
import via.rider.features.proposal.usecase.MultiLegFinishedActionHandler
import via.rider.features.proposal_terms_and_conditions.usecase.ShouldAcceptResult
import via.rider.features.service_area.usecase.GetServiceAreaUseCase
import via.rider.features.timer.TimerObject
import via.rider.features.timer.TimerState
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.frontend.entity.ride.ExpenseCodeDetails
import via.rider.frontend.entity.ride.RideProposalContainer
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.frontend.error.AccountInactiveError
import via.rider.frontend.error.CantProposalSmallVanWithCommuterBenefitsError
import via.rider.frontend.error.CreditCardInvalid
import via.rider.frontend.error.DoubleBookingError
import via.rider.frontend.error.EmailVerificationError
import via.rider.frontend.error.NoAlternativeCreditCardError
import via.rider.frontend.error.PaymentError
import via.rider.frontend.error.PaymentMethodNotSupported
import via.rider.frontend.error.ProposalAcceptanceRefused
import via.rider.frontend.error.RideRequestRefused
import via.rider.frontend.error.RiderMissingCPFError
import via.rider.frontend.error.SubscriptionRequiredError
import via.rider.frontend.error.UnsupportedAppVersion
import via.rider.frontend.error.VoucherCodeError
import via.rider.frontend.request.GetWebVerificationDetailsRequest
import via.rider.frontend.request.ResendEmailVerificationRequest
import via.rider.frontend.response.AcceptProposalResponse
import via.rider.frontend.response.GetAccountResponse
import via.rider.frontend.response.ProposalResponse
import via.rider.frontend.response.ResendEmailVerificationResponse
import via.rider.frontend.response.SendAppEventResponse
import via.rider.frontend.response.ValidatePrescheduledRideResponse
import via.rider.infra.entity.announcement.AnnouncementButtonAction
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.response.BaseResponse
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ActivityUtil
import via.rider.infra.utils.ListUtils
import via.rider.infra.utils.LocaleUtils
import via.rider.managers.CountersManager
import via.rider.managers.PriceBreakdownManager
import via.rider.model.BookingFlowStepsLoaderMode
import via.rider.model.DrawerItem
import via.rider.model.NoncePaymentRequest
import via.rider.model.RecentExpenseCode
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.payments.PaymentRequest
import via.rider.repository.ExpenseCodesRepository
import via.rider.repository.RideScheduleRepository
import via.rider.repository.entities.ExpenseCodeEntity
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.analytics.events.proposal.ExpenseCodeSubmittedAnalyticsEvent
import via.rider.statemachine.analytics.events.proposal.ProposalSelectionAnalyticsData
import via.rider.statemachine.analytics.events.proposal.ProposalUserAnalyticsData
import via.rider.statemachine.analytics.states.proposal.ProposalsExpiredAnalyticsEvent
import via.rider.statemachine.eventhandlers.ProposalEventHandler
import via.rider.statemachine.events.proposal.ClickBusStationDialogButtonEvent
import via.rider.statemachine.events.proposal.ClickOnRequestProposalsAgainEvent
import via.rider.statemachine.events.proposal.ClickProposalAdapterItemEvent
import via.rider.statemachine.events.proposal.GetProposalResponseEvent
import via.rider.statemachine.events.proposal.LegacyBusStationDialogEvent
import via.rider.statemachine.events.proposal.LegacyPrescheduleBusStationDialogState
import via.rider.statemachine.events.proposal.LegacyShowTermsAndConditionsEvent
import via.rider.statemachine.events.proposal.OnProposalExpenseCodeStateExpiredEvent
import via.rider.statemachine.events.proposal.OnTermsAndConditionsProposalExpiredEvent
import via.rider.statemachine.events.proposal.OnTimeSlotsProposalExpiredEvent
import via.rider.statemachine.events.proposal.PaymentNonceResponseEvent
import via.rider.statemachine.events.proposal.ProposalRequestSentEvent
import via.rider.statemachine.events.proposal.ProposalResponseProcessedEvent
import via.rider.statemachine.events.proposal.ProposalZoomTimerFinishedEvent
import via.rider.statemachine.events.proposal.RebookExpiredPreschdeuledProposalEvent
import via.rider.statemachine.events.proposal.RebookExpiredProposalEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalAcceptanceRefusedErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalCantProposalSmallVanWithCBErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalCreditCardInvalidErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalDoubleBookingErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalPaymentMethodNotSupportedErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalRefusedErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalRiderMissingCPFErrorEvent
import via.rider.statemachine.events.proposal.error.AcceptProposalVoucherErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalEmailVerificationErrorEvent
import via.rider.statemachine.events.proposal.error.GetProposalSkipBillingAnnouncementErrorEvent
import via.rider.statemachine.events.proposal.error.PaymentNonceCancelledEvent
import via.rider.statemachine.events.proposal.error.ProposalResetToFirstIdleStateErrorEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalAcceptanceRefusedErrorNegativeBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalCantProposalSmallVanWithCBErrorMultipleProposalsOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalCantProposalSmallVanWithCBErrorSingleProposalOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalDoubleBookingErrorOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalErrorOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalRefusedErrorCancelBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalRefusedErrorOkBtnEvent
import via.rider.statemachine.events.proposal.error.actions.AcceptProposalRiderMissingCPFErrorPositiveBtnEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalEmailVerificationErrorDismissBtnEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalEmailVerificationErrorResendEmailBtnEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalEmailVerificationErrorResendEmailDoneEvent
import via.rider.statemachine.events.proposal.error.actions.GetProposalErrorOkBtnEvent
import via.rider.statemachine.events.proposal.preschedule.PreschedulePaymentNonceResponseEvent
import via.rider.statemachine.events.proposal.preschedule.error.PreschedulePaymentNonceCancelledEvent
import via.rider.statemachine.payload.ExpenseCodeEntryPayload
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProposalCpfVerificationStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.BusStationDialogState
import via.rider.statemachine.states.proposal.OnDemandExtraPassengersState
import via.rider.statemachine.states.proposal.OptionalSpinnerStateInterface
import via.rider.statemachine.states.proposal.ProcessingProposalResponseState
import via.rider.statemachine.states.proposal.ProcessingProposalDeeplinkState
import via.rider.statemachine.states.proposal.ProposalExpenseCodeState
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.RequestingAcceptProposalState
import via.rider.statemachine.states.proposal.RequestingOnDemandExtraPassengersState
import via.rider.statemachine.states.proposal.RequestingWebVerificationDetailsProposalState
import via.rider.statemachine.states.proposal.ShowTermsAndConditionsState
import via.rider.statemachine.states.proposal.TermsAndConditionsAcceptedState
import via.rider.statemachine.states.proposal.TermsAndConditionsRejectedState
import via.rider.statemachine.states.proposal.error.AcceptProposalAcceptanceRefusedErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalCreditCardInvalidErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalDoubleBookingErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalPaymentMethodNotSupportedErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalRefusedErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalRiderMissingCPFErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalUnableSmallVanWithCbErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalVoucherCodeErrorState
import via.rider.statemachine.states.proposal.error.AcceptProposalVoucherErrorState
import via.rider.statemachine.states.proposal.error.GetProposalEmailVerificationErrorState
import via.rider.statemachine.states.proposal.error.GetProposalErrorState
import via.rider.statemachine.states.proposal.error.GetProposalSkipBillingAnnouncementErrorState
import via.rider.statemachine.states.proposal.error.GetProposalSubscriptionRequiredErrorState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleDetailsState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleExtraPassengersState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleTimeslotsState
import via.rider.statemachine.states.proposal.preschedule.ProcessingValidatePrescheduleRideResponseState
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingExtraPassengersState
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingTimeslotsMethodsState
import via.rider.statemachine.states.proposal.preschedule.RequestingTimeslotsState
import via.rider.statemachine.states.proposal.preschedule.RequestingTravelReasonState
import via.rider.statemachine.viewaction.AnnouncementUtilsDialogAction
import via.rider.statemachine.viewaction.AnnouncementViewAction
import via.rider.statemachine.viewaction.StartActivityAction
import via.rider.util.AnnouncementUtils
import via.rider.util.DeviceDetailsProvider
import via.rider.util.LatLngFormatter
import via.rider.util.ProposalFlowUtils
import via.smvvm.ErrorStatesHandler
import via.smvvm.ViewAction
import via.statemachine.Event
import via.statemachine.State
import io.reactivex.android.schedulers.AndroidSchedulers
import via.rider.features.city.CityFeatures
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.model.AddressEntity
import via.rider.util.LastKnownLocationProvider
import via.rider.util.LatLngUtils
import via.rider.util.ProposalDeeplinkResolver
import via.statemachine.interfaces.SpecificStateChangeListener
import via.statemachine.utils.ObjectUtils

/**
 * The state type is ProposalState<*>, so most methods read state.payload directly as a proposal
 * payload. Some still cast it to ProposalStatePayload or PrescheduleStatePayload when they need
 * fields of those subtypes, and such a cast only holds in the matching states.
 */
class ProposalViewModel(
    application: Application
) : ViaRiderStateMachineViewModel<ProposalState<*>>(application), ErrorStatesHandler, ProposalMapHandler,
    ProposalSelectionHandler {

    /**
     * Replaced by trackProposalClicked each time a user tap yields a non-null analytics context,
     * and returned by getAnalyticsData. It stays null until the first successful tap. After that
     * it keeps the most recent context, even when a later tap's factory returns null.
     */
    private var analyticsContext: ProposalAnalyticsData? = null
    private var sessionActive = false
    /**
     * Holds whichever response was last mapped into sections by onProposalsListShown. That is a
     * ProposalResponse for on-demand lists and a ValidatePrescheduledRideResponse for prescheduled
     * ones, which is why the type is their common base.
     */
    private var lastResponse: BaseResponse? = null
    /**
     * Supplied from outside through setPrescheduleViewModel. onProposalsListShown pushes
     * prescheduled sections into its current value and skips that step when the holder or its
     * value is null.
     */
    private var prescheduleViewModelData: MutableLiveData<PrescheduleViewModel>? = null
    /**
     * Created lazily by getExpenseCodes with an unfiltered search. Each searchExpenseCodes call
     * replaces it with a new paged LiveData.
     */
    private var expenseCodeResults: LiveData<PagedList<ExpenseCodeEntity>>? = null
    /**
     * Read only by the two progress-visibility getters. While it is zero or less, they hide the
     * progress views whenever the selected proposal has no positive time to expiry.
     */
    private var timerRemaining: Long = 0
    /**
     * Stored and returned as given; this class neither reads nor observes the LiveData's value.
     */
    private var bookingMarkersData: MutableLiveData<BookingMarkersViewModel>? = null

    /**
     * Built once from the application's localized resources and two repositories. getScheduleInfo
     * uses it to turn the stored RideSchedule into a RideScheduleUiModel.
     */
    private val scheduleMapper = ProposalScheduleMapper(
        (application as ViaRiderApplication).lokaliseResources,
        repositoriesContainer.featureToggleRepository,
        repositoriesContainer.preschedulingTimeslotsRepository
    )
    /**
     * Text describing the current selection. selectProposal recomputes it through
     * SelectedProposalTextMapper, including when the selection resolves to no proposal; it is null
     * before the first selection.
     */
    private val selectedProposalText = MutableStateFlow<String?>(null)
    /**
     * Exposed as a writable Compose state by getPriceBreakdown. onPresentRideClicked resets it to
     * null.
     */
    private val priceBreakdownState = mutableStateOf<PriceBreakdown?>(null)

    /**
     * Whether the ride's options sheet is open.
     */
    val showOptionsDrawer = mutableStateOf(false)
    /**
     * True only when the selected proposal has a timeToExpiry greater than zero; selectProposal
     * recomputes it on every selection.
     */
    private val hasTimeToExpiryState = mutableStateOf(false)

    /**
     * The countdown runs in viewModelScope, so it is cancelled with the view model.
     * onProposalsListShown starts it with the earliest positive expiry. stopTimer,
     * cancelExpiryTimer, requestProposalsAgain and sendAcceptProposalRequest stop it, so a stale
     * countdown cannot expire a new request or an accept in progress.
     */
    private val timerObject = TimerObject(viewModelScope)
    private val timerFlow = timerObject.timerState

    /**
     * A non-null value tells the observing UI to start payment for a selected proposal.
     * selectProposalAndReset sets it, and startNoncePaymentFlow resets it to null before launching
     * the payment coroutine.
     */
    private val noncePaymentRequest = MutableStateFlow<NoncePaymentRequest?>(null)
    /**
     * Starts true and is recomputed from each response. It is true when every proposal carries a
     * timeToExpiry, and also when the response or its list is null, because both sizes are then
     * null and compare equal. For example, five proposals with three expiring gives false.
     */
    private val allProposalsExpiringState = mutableStateOf(true)
    /**
     * Section types that contain at least one proposal with a timeToExpiry, in first-seen order.
     * The two update methods recompute it only when not every proposal expires; onProposalsExpired
     * then uses it to pick which sections to replace.
     */
    private val expiringSectionTypesState = mutableStateOf<List<SectionType>>(emptyList())
    private val canShowRouteState = mutableStateOf(false)
    /**
     * Set by selectProposal when the chosen card has an id. onProposalsExpired clears it when the
     * selected card lies in a section that just expired. checkExpiredProposal books only while it
     * is true.
     */
    private val proposalSelectedState = mutableStateOf(false)
    private val isExpandedState = mutableStateOf(false)
    private val accountDataManager = AccountDataManager.getInstance()

    private val termsUseCase = ProposalDiModule.getInstance(application).shouldAcceptProposalTermsAndConditionsUseCase
    private val proposalMapper = ProposalDiModule.getInstance(application).proposalMapper
    private val rideScheduleRepository: RideScheduleRepository =
        RepositoriesContainer.getInstance().rideScheduleRepository
    private val countersManager = CountersManager.getInstance()
    private val countLiveData: LiveData<Int> = countersManager.count
    /**
     * Used in two ways: to check whether the proposal screen is the one currently shown, and to
     * open the terms screen or return to ProposalDrawerScreen.
     */
    private val drawerNavigator: DrawerRouter = DrawerEntryPoint.drawerOf(application)
    /**
     * A non-null value asks the UI to show the expired-proposal prompt for the given type.
     * clearExpiredProposal resets it. onRebookClicked uses the type to choose between the
     * on-demand and prescheduled rebook events.
     */
    private val expiredProposal = MutableStateFlow<ExpiredProposal?>(null)

    /**
     * Receives errors that no specific event handles. getErrors, getApiErrors,
     * getAccountInactiveErrors and getUnsupportedAppVersion expose its separate flows.
     */
    private val errorHandler = ProposalDiModule.getInstance(application).proposalErrorsHandler
    private val confirmPaymentUseCase = PaymentMethodsDiModule.getInstance(application).confirmPaymentUseCase
    /**
     * True only while startNoncePaymentFlow is inside its try block. Both the success path and the
     * failure path set it back to false before dispatching or showing a dialog.
     */
    private val paymentLoadingFlow = MutableStateFlow(false)
    private val appComponent = AppComponent.getInstance()
    /**
     * Called by trackPickupDropoff with the payload's origin and destination addresses plus the
     * chosen proposal, before each payment request is built.
     */
    private val searchingForDriverUseCase = appComponent.saveProposalAddressesUseCase

    /**
     * Maps responses into sections and resolves section types. Whether the price breakdown is
     * shown is fixed once here: the manager must enable it and the feature toggle must not remove
     * it. The origin address is read with safe calls because state can still be null while the
     * view model is being constructed.
     */
    private var proposalFormatter = ProposalSectionMapper(
        ViaRiderApplication.getInstance().lokaliseResources,
        PriceBreakdownManager.isEnabled()
                && !RepositoriesContainer.getInstance().featureToggleRepository.shouldRemovePriceBreakdown(),
        state?.payload?.originAddress
    )

    /**
     * Any time the countdown reports it has finished, onProposalsExpired runs. The collector lives
     * in viewModelScope, so it stops with the view model.
     */
    init {
        viewModelScope.launch {
            getTimerState().collect { timerState ->
                if (timerState.isFinished) {
                    onProposalsExpired()
                }
            }
        }
        // Registration lets onSearchingForDriverActivityOpenedEvent receive bus events. onCleared
        // unregisters, so the bus does not keep delivering to a cleared view model.
        eventBus.register(this)
    }

    /**
     * Id of the selected card. findSelectedProposal matches it against the current proposals, so
     * selectProposal must write it before calling that method.
     */
    private val selectedProposalIdFlow = MutableStateFlow<ProposalId?>(null)
    /**
     * The selected card's UI model. It feeds the map elements, so a null selection shows an empty
     * MapElements.
     */
    private val selectedProposalCardFlow = MutableStateFlow<ProposalCardUiModel?>(null)
    /**
     * Built on first use by getMapElements. Every emission of the selected card turns into that
     * card's map items, or an empty MapElements when nothing is selected.
     */
    private val mapElementsLazy = lazy {
        selectedProposalCardFlow.map { proposalCardUiModel -> proposalCardUiModel?.mapItems ?: MapElements() }
    }
    /**
     * A flow that completes without emitting any ZoomState. getZoomState returns it.
     */
    private val zoomStateFlow: Flow<ZoomState> = flow { }
    /**
     * Starts as an empty ProposalSections. onProposalsListShown replaces it with freshly mapped
     * sections, and onProposalsExpired replaces it with the expired sections swapped out.
     */
    private val sectionsFlow = MutableStateFlow(ProposalSections())

    /**
     * An UnsupportedAppVersion goes straight to errorHandler, without the failure bus event or a
     * state change. Every other error is mapped by its type to an error event class; the first
     * matching branch wins, and AcceptProposalErrorEvent is the fallback. The throwable travels as
     * the event payload, so the error state can read it.
     */
    private fun handleAcceptError(throwable: Throwable) {
        if (throwable is UnsupportedAppVersion) {
            errorHandler.handleError(throwable)
            return
        }
        val className = when (throwable) {
            is ProposalAcceptanceRefused -> AcceptProposalAcceptanceRefusedErrorEvent::class.java
            is VoucherCodeError -> AcceptProposalVoucherErrorEvent::class.java
            is CreditCardInvalid -> AcceptProposalCreditCardInvalidErrorEvent::class.java
            is PaymentMethodNotSupported -> AcceptProposalPaymentMethodNotSupportedErrorEvent::class.java
            is RiderMissingCPFError -> AcceptProposalRiderMissingCPFErrorEvent::class.java
            is RideRequestRefused -> AcceptProposalRefusedErrorEvent::class.java
            is DoubleBookingError -> AcceptProposalDoubleBookingErrorEvent::class.java
            is CantProposalSmallVanWithCommuterBenefitsError -> AcceptProposalCantProposalSmallVanWithCBErrorEvent::class.java
            else -> AcceptProposalErrorEvent::class.java
        }
        // Posted for every error that reaches the state machine, including the generic fallback,
        // and before the dispatch that moves the machine into the error state.
        eventBus.post(AcceptProposalFailedEvent())
        stateMachine.dispatch(Event.Builder(className).setPayload(throwable))
    }

    /**
     * Only broadcasts the response on the application's event bus. No state-machine event is
     * dispatched here.
     */
    private fun onAcceptProposalSuccess(
        acceptProposalResponse: AcceptProposalResponse
    ) {
        val application = getApplication<Application>() as ViaRiderApplication
        application.eventBus.post(
            AcceptProposalSuccessEvent(acceptProposalResponse)
        )
    }

    /**
     * A prescheduled state goes through handlePrescheduledSelection and any other non-null state
     * through handleOnDemandSelection. With a null state the selection is dropped.
     */
    private fun handleSelectedProposal(selectedProposal: RideProposalContainer) {
        if (state is PrescheduleState) {
            handlePrescheduledSelection(selectedProposal)
        } else if (state != null) {
            handleOnDemandSelection(selectedProposal)
        }
    }

    /**
     * RESEND_EMAIL moves the machine first and then sends the request. Its outcome dispatches
     * either the done event (onResendEmailSuccess) or the dismiss event (onResendEmailError).
     * OPEN_MAIL only asks the view to open an external mail app; any other action is ignored.
     */
    private fun onEmailAnnouncementAction(announcementButtonAction: AnnouncementButtonAction) {
        if (AnnouncementButtonAction.RESEND_EMAIL == announcementButtonAction) {
            stateMachine.dispatch(Event.Builder(GetProposalEmailVerificationErrorResendEmailBtnEvent::class.java))
            requestResendEmail()
        } else if (AnnouncementButtonAction.OPEN_MAIL == announcementButtonAction) {
            postViewAction(ViewAction("open_external_email_app"))
        }
    }

    /**
     * A failed terms event is treated as not accepted. handleTermsAcceptance(false) then acts only
     * when the proposal has already expired.
     */
    private fun onTermsAcceptError(apiError: APIError) {
        LOGGER.error("onAcceptTermsAndConditionsError SendAppEventRequest.OnErrorResponse APIError: ${apiError.javaClass} : ${apiError.message}")
        handleTermsAcceptance(false)
    }

    /**
     * Expiry takes precedence over acceptance. If the payload marks the proposal expired, the
     * expired prompt is published even when the terms were accepted. Otherwise, acceptance starts
     * on-demand payment and refusal does nothing here. The expired type is OnDemand whenever the
     * machine's state is a ProposalState, otherwise Prescheduled.
     */
    private fun handleTermsAcceptance(acceptProposal: Boolean) {
        if (state.payload.isProposalExpired) {
            val type = if (stateMachine.isStateInstanceOf(ProposalState::class.java)) {
                BaseProposalType.OnDemand
            } else {
                BaseProposalType.Prescheduled
            }
            val selectedProposalContainer = state.payload.selectedProposalContainer
            expiredProposal.value = ExpiredProposal(type, selectedProposalContainer)
        } else if (acceptProposal) {
            // No container is passed, so selectProposalAndReset falls back to the selection stored
            // in the payload.
            selectProposalAndReset(false)
        }
    }

    /**
     * Counts proposals whose type is exactly "multi_providers". For example, the types
     * [multi_providers, shared, multi_providers] give 2. A null response or list gives 0.
     */
    private fun countMultiProviderProposals(proposalResponse: ProposalResponse?): Int {
        return proposalResponse?.proposals?.count { container ->
            container.proposal.proposalType == "multi_providers"
        } ?: 0
    }

    /**
     * Only the success signal matters; the response body is not read.
     */
    private fun onTermsAccepted(response: SendAppEventResponse) {
        handleTermsAcceptance(true)
    }

    /**
     * Counts only the proposals list. The single proposal field of the response is not included,
     * unlike the total computed in onProposalsListShown.
     */
    private fun countPrescheduleMultiProviders(prescheduledRideResponse: ValidatePrescheduledRideResponse?): Int {
        return prescheduledRideResponse?.proposals?.count { proposal ->
            proposal.proposalType == "multi_providers"
        } ?: 0
    }

    /**
     * Runs on the main thread after the delay set in startZoomChangeTimer. The zoom event is
     * dispatched only outside prescheduling and while the proposal drawer screen is current.
     * Otherwise the payload's start flag is cleared, so the next state change does not schedule
     * the timer again.
     */
    private fun onZoomTimerFinished() {
        if (state !is PrescheduleState && drawerNavigator.currentScreen.value is ProposalDrawerScreen) {
            stateMachine.dispatch(Event.Builder(ProposalZoomTimerFinishedEvent::class.java))
        } else {
            state?.payload?.setStartZoomChangeTimer(false)
        }
    }

    /**
     * A null context from the factory skips both storing and sending. An empty set and the current
     * sections are passed, so the factory can compute section and proposal positions.
     */
    private fun trackProposalClicked(proposalId: ProposalId, alternativeDeparturesTitle: String?, requestId: String?) {
        val context = ProposalAnalyticsDataFactory.create(
            proposalId, alternativeDeparturesTitle, sectionsFlow.value, state, emptySet(), requestId
        ) ?: return

        this.analyticsContext = context

        ProposalClickedAnalyticsEvent(
            proposalId.uuid,
            proposalId.id?.toString(),
            context.sectionName,
            context.proposalPosition,
            context.sectionPosition,
            context.proposalsCount
        ).send()
    }

    /**
     * Decides whether the whole list expires together. For example, four proposals with two
     * carrying a timeToExpiry gives false, and the section types of those two are recorded; a
     * LinkedHashSet drops duplicates and keeps first-seen order. Only null is excluded here, so a
     * timeToExpiry of 0.0 still counts as expiring.
     */
    private fun updateExpiryStates(proposalResponse: ProposalResponse?) {
        val expiringProposals = proposalResponse?.proposals?.filter { it.proposal.timeToExpiry != null }
        allProposalsExpiringState.value = expiringProposals?.size == proposalResponse?.proposals?.size
        if (!allProposalsExpiringState.value) {
            val sectionTypes = LinkedHashSet<SectionType>()
            expiringProposals?.forEach { container ->
                sectionTypes.add(proposalFormatter.resolveSectionType(container.rideSupplier, container.proposal.proposalType))
            }
            expiringSectionTypesState.value = sectionTypes.toList()
        }
    }

    /**
     * Partial expiry swaps each expiring section's items for a single "no longer available" row
     * and keeps the rest of the list. Full expiry is handled per state by handleExpiredProposal.
     * proposalSelectedState is computed first because isSelectedProposalExpiring searches the old
     * items, which the replacement removes.
     */
    private fun onProposalsExpired() {
        ProposalsExpiredAnalyticsEvent().send()
        proposalSelectedState.value = !isSelectedProposalExpiring()
        if (!allProposalsExpiringState.value) {
            val noLongerAvailableSections = buildNoLongerAvailableSections()
            // For example, with sections Express and Shared where only Shared expires, Express
            // keeps its cards and Shared becomes the single retry row.
            val updatedSections = sectionsFlow.value.mapValues { (section, items) ->
                if (getExpiringSectionTypes().value.contains(section.type)) noLongerAvailableSections else items
            }
            sectionsFlow.value = ProposalSections(updatedSections)
            return
        }
        handleExpiredProposal()
    }

    /**
     * The prescheduled counterpart of updateExpiryStates. It reads timeToExpiry directly on each
     * RideProposal in the validate response.
     */
    private fun updatePrescheduleExpiryStates(validatePrescheduledRideResponse: ValidatePrescheduledRideResponse?) {
        val expiringProposals = validatePrescheduledRideResponse?.proposals?.filter { it.timeToExpiry != null }
        allProposalsExpiringState.value = expiringProposals?.size == validatePrescheduledRideResponse?.proposals?.size
        if (!allProposalsExpiringState.value) {
            val sectionTypes = LinkedHashSet<SectionType>()
            expiringProposals?.forEach { proposal ->
                sectionTypes.add(proposalFormatter.resolveSectionType(proposal.rideSupplier, proposal.proposalType))
            }
            expiringSectionTypesState.value = sectionTypes.toList()
        }
    }

    /**
     * Email-verification and subscription-required errors both go to the email verification event.
     * The three billing errors go to the skip-billing announcement event. Anything else goes to
     * errorHandler, with no state change.
     */
    private fun onProposalsError(throwable: Throwable) {
        val className: Class<out Event<*>>? = when {
            ObjectUtils.isInstanceOfAny(throwable, EmailVerificationError::class.java)
                    || ObjectUtils.isInstanceOfAny(throwable, SubscriptionRequiredError::class.java) ->
                GetProposalEmailVerificationErrorEvent::class.java
            ObjectUtils.isInstanceOfAny(
                throwable,
                CreditCardInvalid::class.java,
                PaymentError::class.java,
                NoAlternativeCreditCardError::class.java
            ) -> GetProposalSkipBillingAnnouncementErrorEvent::class.java
            else -> null
        }

        if (className != null) {
            stateMachine.dispatch(Event.Builder(className).setPayload(throwable))
        } else {
            errorHandler.handleError(throwable)
        }
    }

    /**
     * Hands the raw response to the machine, which moves into processing; onStateChanged takes the
     * response from there.
     */
    private fun onProposalsResponse(proposalResponse: ProposalResponse) {
        stateMachine.dispatch(Event.Builder(GetProposalResponseEvent::class.java).setPayload(proposalResponse))
    }

    /**
     * In the on-demand list, the proposal whose id matches selectedProposalIdFlow is returned. In
     * the prescheduled list, the matching proposal is used, or the response's single proposal when
     * none matches or nothing is selected; the result is converted into a container by
     * proposalMapper. Any other state, or no match, gives null.
     */
    private fun findSelectedProposal(): RideProposalContainer? {
        val currentState = state
        if (currentState is ProposalsListState) {
            val proposals = state.payload.proposalResponse.proposals
            if (proposals != null) {
                return proposals.find { container ->
                    getSelectedProposalId().value?.matches(container.proposal) == true
                }
            }
        } else if (currentState is PrescheduleProposalsListState) {
            val payload = state.payload as PrescheduleStatePayload
            val response = payload.validatePrescheduledRideResponse
            val proposal = response?.proposals?.find { getSelectedProposalId().value?.matches(it) == true }
                ?: response?.proposal
            if (proposal != null) {
                return proposalMapper.toProposalAnnouncementInfo(proposal)
            }
        }
        return null
    }

    /**
     * Returns the earliest positive expiry, rounded to whole seconds. For example, [30.4, null,
     * 0.0, 12.6] gives 12.6, which rounds to 13. No positive values gives 0, and a smallest value
     * of 0.4 also rounds to 0; in both cases onProposalsListShown does not start the countdown.
     */
    private fun getTimeToExpiryFromProposalResponse(proposalResponse: ProposalResponse?): Int {
        val expiringProposals = proposalResponse?.proposals?.filter { container ->
            container.proposal.timeToExpiry != null && container.proposal.timeToExpiry > 0.0
        } ?: emptyList()
        val minTime = expiringProposals.minWithOrNull(
            Comparator.comparingDouble<RideProposalContainer> { it.proposal.timeToExpiry }
        )
        return minTime?.proposal?.timeToExpiry?.roundToInt() ?: 0
    }

    private fun rebookExpiredPrescheduledProposal() {
        dispatchEvent(RebookExpiredPreschdeuledProposalEvent::class.java)
    }

    private fun rebookExpiredProposal() {
        dispatchEvent(RebookExpiredProposalEvent::class.java)
    }

    /**
     * Same rule as getTimeToExpiryFromProposalResponse, applied to the validate response's
     * proposals list; its single proposal field is not considered.
     */
    private fun getTimeToExpiryFromValidateResponse(validatePrescheduledRideResponse: ValidatePrescheduledRideResponse): Int {
        val expiringProposals = validatePrescheduledRideResponse.proposals?.filter { proposal ->
            proposal.timeToExpiry != null && proposal.timeToExpiry > 0.0
        } ?: emptyList()
        val minTime = expiringProposals.minWithOrNull(
            Comparator.comparingDouble<via.rider.frontend.entity.ride.RideProposal> { it.timeToExpiry }
        )
        return minTime?.timeToExpiry?.roundToInt() ?: 0
    }

    /**
     * The repository call returns without waiting for a callback; the response reaches
     * onProposalsResponse and a failure reaches onProposalsError. ProposalRequestSentEvent is
     * dispatched right after handing the request over, so the machine leaves the requesting state
     * without waiting for either callback.
     */
    private fun requestProposals(
        user: WhoAmI,
        requestingProposalState: RequestingProposalState<*>
    ) {
        repositoriesContainer.proposalsRepository.requestProposals(
            user,
            DeviceDetailsProvider(getApplication()).deviceDetails,
            repositoriesContainer.cityRepository.currentCityId,
            requestingProposalState,
            repositoriesContainer.concessionPlusOneResponseManager.concessionDetails,
            repositoriesContainer.abTestingRepository.abValuesMap,
            { response -> onProposalsResponse(response) },
            { error -> onProposalsError(error) }
        )
        stateMachine.dispatch(Event.Builder(ProposalRequestSentEvent::class.java))
    }

    /**
     * A single row whose "RETRY" action type is what onActionTypeClicked recognizes to request
     * proposals again.
     */
    private fun buildNoLongerAvailableSections(): List<ProposalListItem> {
        return mutableListOf(
            NoLongerAvailableItem(
                titleText = ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.no_longer_available_text),
                actionText = ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.request_another_ride),
                actionType = "RETRY"
            )
        )
    }

    /**
     * The request's callbacks lead to onResendEmailSuccess or onResendEmailError, and each
     * dispatches the event that ends the resend step.
     */
    private fun requestResendEmail() {
        ResendEmailVerificationRequest(
            whoAmI,
            riderId,
            clientDetails,
            { response -> onResendEmailSuccess(response) },
            { error -> onResendEmailError(error) }
        ).send()
    }

    /**
     * The selection is stored with its expired flag cleared, so later expiry checks start fresh. A
     * public-transport proposal without isShowPublicTransportWfr opens the legacy bus station
     * dialog state. Any other proposal goes to payment with isPrebooking true. Analytics are sent
     * on both paths.
     */
    private fun handlePrescheduledSelection(rideProposalContainer: RideProposalContainer) {
        ProposalFlowUtils.updateBookingState(state, repositoriesContainer)
        val isPublicTransport = RideSupplier.PUBLIC_TRANSPORT == rideProposalContainer.rideSupplier
        val showPublicTransportWfr = rideProposalContainer.isShowPublicTransportWfr
        ProposalFlowUtils.updateBookingState(state, repositoriesContainer)
        ProposalEventHandler.getProposalPayload(state, stateMachine)
            .setSelectedProposalContainer(rideProposalContainer)
            .setProposalExpired(false)
        if (isPublicTransport && !showPublicTransportWfr) {
            stateMachine.dispatch(Event.Builder(LegacyPrescheduleBusStationDialogState::class.java))
        } else {
            selectProposalAndReset(true, rideProposalContainer)
        }
        trackProposalAnalytics(rideProposalContainer)
    }

    /**
     * Updates the cached account's email verification state in place and records that the email
     * was resent, then lets the machine leave the resend step. Nothing is updated when no account
     * response is cached.
     */
    private fun onResendEmailSuccess(resendEmailVerificationResponse: ResendEmailVerificationResponse) {
        LOGGER.error("requestResendVerificationEmail SUCCEED")
        val riderAccount = (accountDataManager.data.value as GetAccountResponse?)?.riderAccount
        riderAccount?.emailVerificationState = resendEmailVerificationResponse.emailVerificationState
        repositoriesContainer.emailVerificationRepository.setEmailResent(true)
        stateMachine.dispatch(Event.Builder(GetProposalEmailVerificationErrorResendEmailDoneEvent::class.java))
    }

    /**
     * Checked in this order: public transport without isShowPublicTransportWfr opens the bus
     * station dialog; otherwise a valid terms-and-conditions announcement shows the legacy terms
     * state; otherwise on-demand payment starts at once. The selection is stored with its expired
     * flag cleared before any branch.
     */
    private fun handleOnDemandSelection(rideProposalContainer: RideProposalContainer) {
        val statePayload = state.statePayload as ProposalStatePayload
        statePayload.proposalResponse.expenseCodeType
        val isPublicTransport = RideSupplier.PUBLIC_TRANSPORT == rideProposalContainer.rideSupplier
        val showPublicTransportWfr = rideProposalContainer.isShowPublicTransportWfr
        ProposalFlowUtils.updateBookingState(state, repositoriesContainer)
        val announcement = rideProposalContainer.announcement
        ProposalEventHandler.getProposalPayload(state, stateMachine)
            .setSelectedProposalContainer(rideProposalContainer)
            .setProposalExpired(false)
        if (isPublicTransport && !showPublicTransportWfr) {
            stateMachine.dispatch(Event.Builder(LegacyBusStationDialogEvent::class.java))
        } else if (announcement != null && announcement.isValid
            && AnnouncementUtils.isTermsAndConditionsAnnouncement(announcement)
        ) {
            stateMachine.dispatch(Event.Builder(LegacyShowTermsAndConditionsEvent::class.java))
        } else {
            selectProposalAndReset(false, rideProposalContainer)
        }
    }

    /**
     * Shows the error and dispatches the dismiss event, so the email verification flow is closed
     * rather than left waiting.
     */
    private fun onResendEmailError(apiError: APIError) {
        LOGGER.error("requestResendVerificationEmail onErrorResponse: " + apiError.message)
        postViewAction(ViewAction("show_error_dialog", apiError))
        stateMachine.dispatch(Event.Builder(GetProposalEmailVerificationErrorDismissBtnEvent::class.java))
    }

    /**
     * Reached only when every proposal expires. In timeslots, terms and expense-code states an
     * expiry event is dispatched, unless the payload already marks the proposal expired, so the
     * event is not sent twice. In the on-demand list, except while in its accept-error state, the
     * expired prompt is published. In the prescheduled list, the prompt appears only while the
     * state's progress is visible.
     */
    private fun handleExpiredProposal() {
        if (stateMachine.isStateInstanceOf(PrescheduleTimeslotsState::class.java)
            || stateMachine.isStateInstanceOf(RequestingTimeslotsState::class.java)
        ) {
            if (!state.payload.isProposalExpired) {
                stateMachine.dispatch(
                    Event.Builder(OnTimeSlotsProposalExpiredEvent::class.java)
                        .setPayload(state.payload.selectedProposalContainer)
                )
            }
        } else if (stateMachine.isStateInstanceOf(ShowTermsAndConditionsState::class.java)
            || stateMachine.isStateInstanceOf(TermsAndConditionsAcceptedState::class.java)
        ) {
            if (!state.payload.isProposalExpired) {
                stateMachine.dispatch(
                    Event.Builder(OnTermsAndConditionsProposalExpiredEvent::class.java)
                        .setPayload(state.payload.selectedProposalContainer)
                )
            }
        } else if (stateMachine.isStateInstanceOf(ProposalExpenseCodeState::class.java)) {
            if (!state.payload.isProposalExpired) {
                stateMachine.dispatch(
                    Event.Builder(OnProposalExpenseCodeStateExpiredEvent::class.java)
                        .setPayload(state.payload.selectedProposalContainer)
                )
            }
        } else if (stateMachine.isStateInstanceOf(ProposalsListState::class.java)
            && !stateMachine.isStateInstanceOf(AcceptProposalErrorState::class.java)
        ) {
            expiredProposal.value =
                ExpiredProposal(BaseProposalType.OnDemand, state.payload.selectedProposalContainer)
        } else if (stateMachine.isStateInstanceOf(PrescheduleProposalsListState::class.java)) {
            // GONE is the fallback for other states, so the comparison below is false unless the
            // prescheduled list state reports its progress as VISIBLE.
            val visibility = ifStateReturnOrElse(
                PrescheduleProposalsListState::class.java,
                { castState -> castState.proposalsProgressVisibility },
                View.GONE
            )
            if (visibility != null && visibility == View.VISIBLE) {
                expiredProposal.value =
                    ExpiredProposal(BaseProposalType.Prescheduled, state.payload.selectedProposalContainer)
            }
        }
    }

    /**
     * Outside a ProposalState the list defaults to empty and the answer is false. addItems uses
     * this method.
     */
    private fun hasPublicTransportProposals(): Boolean {
        val proposals = ifStateReturnOrElse(
            ProposalState::class.java,
            { castState -> castState.payload.proposalResponse.proposals },
            emptyList<RideProposalContainer>()
        )
        if (!ListUtils.isEmpty(proposals)) {
            for (container in proposals!!) {
                if (RideSupplier.PUBLIC_TRANSPORT == container.rideSupplier) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sent once the user is known. Success and failure both end in handleTermsAcceptance, with
     * true and false respectively.
     */
    private fun sendAcceptTermsAndConditionsAppEventRequest(currentState: ProposalState<*>) {
        withWhoAmI { user ->
            repositoriesContainer.proposalsRepository.executeAcceptTermsAndConditionsAppEvent(
                user,
                clientDetails,
                repositoriesContainer.cityRepository.currentCityId,
                currentState,
                { response -> onTermsAccepted(response) },
                { error -> onTermsAcceptError(error) }
            )
        }
    }

    /**
     * No selection gives false. Otherwise the method looks for the selected id among the items of
     * sections whose type is expiring. For example, a selected card in an expiring Shared section
     * gives true, and one in a non-expiring Express section gives false.
     */
    private fun isSelectedProposalExpiring(): Boolean {
        val selectedId = selectedProposalIdFlow.value ?: return false
        val expiringSections = sectionsFlow.value.filterKeys { section ->
            getExpiringSectionTypes().value.contains(section.type)
        }
        return expiringSections.values.flatten().any { item -> selectedId == item.proposalId }
    }

    /**
     * A null selection gives false, since the supplier comparison and both type comparisons then
     * fail.
     */
    private fun isMultiLegOrPublicTransport(): Boolean {
        val selectedProposal = findSelectedProposal()
        val proposalType = selectedProposal?.proposal?.proposalType

        return (selectedProposal?.rideSupplier == RideSupplier.PUBLIC_TRANSPORT
                || "multi_leg_public_transportation" == proposalType
                || "multi_providers" == proposalType)
    }

    /**
     * True when at least one proposal comes from any of the four suppliers listed. Like
     * hasPublicTransportProposals, it yields false outside a ProposalState.
     */
    private fun hasOnDemandProposals(): Boolean {
        val proposals = ifStateReturnOrElse(
            ProposalState::class.java,
            { castState -> castState.payload.proposalResponse.proposals },
            emptyList<RideProposalContainer>()
        )
        if (!ListUtils.isEmpty(proposals)) {
            for (container in proposals!!) {
                if (RideSupplier.VIA == container.rideSupplier
                    || RideSupplier.FLEX == container.rideSupplier
                    || RideSupplier.VIA_EXPRESS == container.rideSupplier
                    || RideSupplier.VIA_PRIVATE == container.rideSupplier
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sent only when a cached account response with a rider account exists; otherwise the
     * selection is not reported.
     */
    private fun trackProposalAnalytics(rideProposalContainer: RideProposalContainer) {
        val value = AccountDataManager.getInstance().data.value as GetAccountResponse?
        if (value != null) {
            val riderAccount = value.riderAccount
            if (riderAccount != null) {
                val userData = ProposalUserAnalyticsData.Factory.create(
                    state.payload.corePayload,
                    riderAccount,
                    RepositoriesContainer.getInstance().cityRepository,
                    GetServiceAreaUseCase(ViaRiderApplication.getInstance().serviceAreaComponent.serviceAreaStore)
                )
                val selectionData = ProposalSelectionAnalyticsData.Factory.create(state, rideProposalContainer)
                ProposalSelectedAnalyticsEvent(userData, selectionData).send()
            }
        }
    }

    /**
     * The public transportation count is the item count of the first PublicTransportation section,
     * or 0 when there is none. For example, titles A (ThirdParty), B (ThirdParty) and Bus produce
     * "A,external_provider,Bus".
     */
    private fun trackProposalsReceived(
        requestId: String?,
        proposalCount: Int?,
        multiProviderProposalCount: Int,
        sections: ProposalSections
    ) {
        val publicTransportationCount = sections.entries
            .firstOrNull { it.key.type == SectionType.PublicTransportation }
            ?.value?.size ?: 0
        // The first section is reported by its title; ThirdParty sections after it as "external_provider"
        var sectionTitles = ""
        for (section in sections.keys) {
            val title = if (section.type == SectionType.ThirdParty) "external_provider" else section.title
            sectionTitles = if (sectionTitles.isEmpty()) {
                section.title ?: ""
            } else {
                "$sectionTitles,$title"
            }
        }
        AnalyticsLogger.getInstance(getApplication()).trackAnalyticsLog(
            ProposalReceivedAnalyticsLog(
                requestId,
                proposalCount,
                publicTransportationCount,
                multiProviderProposalCount,
                sectionTitles
            )
        )
    }

    /**
     * Despite its name, this books the selected proposal. onProposalCardClicked calls it when the
     * already-selected card is tapped again, and it acts only while a selection exists and the
     * selection is public transport, multi-leg or multi-provider.
     */
    private fun checkExpiredProposal() {
        if (getProposalSelected().value && isMultiLegOrPublicTransport()) {
            onBookRideButtonClickFromCompose()
        }
    }

    /**
     * Matched on the exact state class, so a subclass of any listed state gets no positive button
     * event. The acceptance-refused state maps its positive button to the prescheduled rebook
     * event.
     */
    override fun getPositiveButtonEvent(fromState: State<*>): Class<out Event<*>>? {
        return when (fromState.javaClass) {
            GetProposalErrorState::class.java -> GetProposalErrorOkBtnEvent::class.java
            AcceptProposalErrorState::class.java -> AcceptProposalErrorOkBtnEvent::class.java
            AcceptProposalDoubleBookingErrorState::class.java -> AcceptProposalDoubleBookingErrorOkBtnEvent::class.java
            AcceptProposalRefusedErrorState::class.java -> AcceptProposalRefusedErrorOkBtnEvent::class.java
            AcceptProposalUnableSmallVanWithCbErrorState::class.java ->
                AcceptProposalCantProposalSmallVanWithCBErrorSingleProposalOkBtnEvent::class.java
            AcceptProposalAcceptanceRefusedErrorState::class.java -> RebookExpiredPreschdeuledProposalEvent::class.java
            else -> null
        }
    }

    fun getExpenseCodeDetails(): ExpenseCodeDetails? {
        return ObjectUtils.resolveOrNull { state.payload.proposalResponse.expenseCodeDetails }
    }

    /**
     * The payload's error is cast to EmailVerificationError, so this state must carry that type.
     * Closing dispatches the dismiss event, and announcement buttons go through
     * onEmailAnnouncementAction.
     */
    fun showEmailVerificationDialog(newState: GetProposalEmailVerificationErrorState) {
        val apiError = newState.payload.apiError as EmailVerificationError
        val dialog = EmailVerificationDialog.builder()
            .setAnnouncement(apiError.announcement)
            .setCloseClickListener { _ ->
                stateMachine.dispatch(Event.Builder(GetProposalEmailVerificationErrorDismissBtnEvent::class.java))
            }
            .setActionListener { action -> onEmailAnnouncementAction(action) }
            .build()
        postViewAction(ViewAction("show_announcement_dialog_action", dialog))
    }

    override fun getErrorStates(): List<Class<*>> {
        return listOf(
            AcceptProposalRefusedErrorState::class.java,
            AcceptProposalUnableSmallVanWithCbErrorState::class.java,
            GetProposalErrorState::class.java,
            AcceptProposalErrorState::class.java,
            AcceptProposalDoubleBookingErrorState::class.java,
            AcceptProposalRefusedErrorState::class.java,
            AcceptProposalUnableSmallVanWithCbErrorState::class.java,
            AcceptProposalAcceptanceRefusedErrorState::class.java
        )
    }

    /**
     * The first call runs an unfiltered search (null query). Later calls return whatever the
     * latest searchExpenseCodes produced.
     */
    fun getExpenseCodes(): LiveData<PagedList<ExpenseCodeEntity>>? {
        if (expenseCodeResults == null) {
            searchExpenseCodes(null)
        }
        return expenseCodeResults
    }

    fun getExpenseCodeVisibility(): Int {
        return ifStateReturnOrElse(ProposalExpenseCodeState::class.java, { View.VISIBLE }, View.GONE)
    }

    /**
     * The view is hidden in spinner mode and visible otherwise. States that do not implement
     * OptionalSpinnerStateInterface always show it.
     */
    fun getSpinnerVisibility(): Int {
        return ifInterfaceReturnOrElse(
            OptionalSpinnerStateInterface::class.java,
            { castStateInterface -> if (castStateInterface.isSpinnerMode) View.GONE else View.VISIBLE },
            View.VISIBLE
        )
    }

    /**
     * A price of zero cents or less skips payment and dispatches a null nonce, so free rides
     * continue without a provider. isPrebooking selects the prescheduled or on-demand event
     * family. A user cancellation dispatches the matching cancelled event; any other exception
     * only shows the payment error dialog and dispatches nothing.
     */
    fun startNoncePaymentFlow(
        activity: FragmentActivity,
        request: NoncePaymentRequest,
        paymentClientsContainer: PaymentClientsContainer,
        proposalDialogNavigator: ProposalDialogNavigator
    ) {
        noncePaymentRequest.value = null
        viewModelScope.launch {
            try {
                paymentLoadingFlow.value = true
                val paymentNonce = if (request.paymentRequest.priceInCents <= 0) {
                    null
                } else {
                    confirmPaymentUseCase.confirmPayment(
                        activity,
                        paymentClientsContainer,
                        request.paymentRequest,
                        request.paymentAction,
                        request.proposalId
                    )
                }
                val eventClass = if (request.isPrebooking) {
                    PreschedulePaymentNonceResponseEvent::class.java
                } else {
                    PaymentNonceResponseEvent::class.java
                }
                paymentLoadingFlow.value = false
                stateMachine.dispatch(Event.Builder(eventClass).setPayload(paymentNonce))
            } catch (e: Exception) {
                val isCancelled = e is PaymentCancelFlowException
                paymentLoadingFlow.value = false
                if (isCancelled) {
                    val eventClass = if (request.isPrebooking) {
                        PreschedulePaymentNonceCancelledEvent::class.java
                    } else {
                        PaymentNonceCancelledEvent::class.java
                    }
                    stateMachine.dispatch(Event.Builder(eventClass).setPayload(e))
                } else {
                    proposalDialogNavigator.showProposalPaymentErrorDialog()
                }
            }
        }
    }

    /**
     * Nothing happens without a selection that has a proposal. Multi-leg and multi-provider
     * proposals open the multi-leg bottom view instead of booking here. All other types go through
     * the asynchronous terms check before handleSelectedProposal runs.
     */
    fun onBookRideButtonClickFromCompose() {
        val selectedProposalContainer = findSelectedProposal() ?: return
        val rideProposal = selectedProposalContainer.proposal ?: return
        val proposalType = rideProposal.proposalType
        if ("multi_leg_public_transportation" == proposalType || "multi_providers" == proposalType) {
            // Built from the selected proposal's UUID, type, id, expiry and route flag; the other
            // arguments are fixed values.
            val multiLegBottomViewData = MultiLegBottomViewData(
                rideProposal.proposalUUID,
                null,
                proposalType,
                rideProposal.proposalId,
                0,
                rideProposal.timeToExpiry,
                0L,
                null,
                null,
                "proposal",
                rideProposal.canShowRoute()
            )
            postViewAction(ViewAction("show_multi_leg_bottom_view_action", multiLegBottomViewData))
        } else {
            viewModelScope.launch {
                // The terms check runs asynchronously. When terms are required, selection happens
                // only in the accept callback, and declining goes back to the proposals.
                val result = termsUseCase.shouldAcceptAgreement(rideProposal)
                if (result is ShouldAcceptResult.AgreementRequired) {
                    val termsAndConditions = result.proposalTermsAndConditionsModel
                    // Accepting runs the usual selection. Declining returns the drawer to
                    // ProposalDrawerScreen without changing the state machine.
                    getDrawerRouter().showProposalTermsAndConditions(
                        termsAndConditions,
                        { handleSelectedProposal(selectedProposalContainer) },
                        { getDrawerRouter().show(ProposalDrawerScreen()) }
                    )
                    ProposalTermsShownAnalyticsEvent(
                        termsAndConditions.agreementId,
                        rideProposal.prescheduledRideId?.toString(),
                        termsAndConditions.agreementTitle
                    ).send()
                } else {
                    handleSelectedProposal(selectedProposalContainer)
                }
            }
        }
    }

    /**
     * Records pickup and drop-off before anything else, including when the id check then fails.
     * The id comes from the passed container, or else from the payload's stored selection. Without
     * an id, an exception is logged and no payment request is published. With one, a BOOK_RIDE
     * request is published for startNoncePaymentFlow to consume.
     */
    fun selectProposalAndReset(isPrebooking: Boolean, rideProposalContainer: RideProposalContainer? = null) {
        trackPickupDropoff(rideProposalContainer)
        val proposalId: String? = rideProposalContainer?.proposal?.proposalIdContainer?.idString
            ?: state.payload.selectedProposalContainer.proposal?.proposalIdContainer?.idString
        if (proposalId == null) {
            ExceptionHandlerWrapper.getInstance()
                .logException(Exception("proposalId == null, proposalId is not valid"))
            return
        }
        val container = rideProposalContainer ?: state.payload.selectedProposalContainer
        val paymentRequest = createPaymentRequest(container)
        noncePaymentRequest.value = NoncePaymentRequest(paymentRequest, PaymentAction.BOOK_RIDE, proposalId, isPrebooking)
    }

    /**
     * The button text is empty in the four requesting states and is the localized "next" in every
     * other state.
     */
    fun getNextButtonText(): String {
        return ifStateOfAnyReturnOrElse(
            listOf(
                RequestingTimeslotsMethodsState::class.java,
                RequestingTravelReasonState::class.java,
                RequestingExtraPassengersState::class.java,
                RequestingOnDemandExtraPassengersState::class.java
            ),
            { "" },
            ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.next)
        )
    }

    /**
     * Only a non-blank code together with a non-blank note is saved. It goes into the code list
     * and, when both route points are known, into the recent entry tied to those coordinates;
     * otherwise null is saved. The payload, the analytics event and the on-demand payment request
     * happen whatever was entered.
     */
    fun onExpenseCodeSubmitted(expenseCode: String?, expenseNote: String?) {
        val originLatLng = state.payload.originLatLng
        val destinationLatLng = state.payload.destinationLatLng
        if (expenseCode != null && expenseCode.isNotBlank() && expenseNote != null && expenseNote.isNotBlank()) {
            ExpenseCodesRepository().insertOrReplaceExpenseCode(expenseCode)
            if (originLatLng != null && destinationLatLng != null) {
                repositoriesContainer.recentExpenseCodeRepository.save(
                    RecentExpenseCode(
                        originLatLng.googleStyleLatLng,
                        destinationLatLng.googleStyleLatLng,
                        expenseCode,
                        expenseNote
                    )
                )
            } else {
                repositoriesContainer.recentExpenseCodeRepository.save(null)
            }
        }
        state.payload.setExpenseCodeEntryPayload(ExpenseCodeEntryPayload(expenseCode, expenseNote))
        ExpenseCodeSubmittedAnalyticsEvent(previousState).send()
        selectProposalAndReset(false)
    }

    /**
     * Visible in the five listed states. In RequestingTimeslotsMethodsState it is hidden only
     * while the loader mode is SCHEDULE_SKELETON. Every other state hides it.
     */
    fun getExtraPassengersVisibility(): Int {
        return ifStateOfAnyReturnOrElse(
            Arrays.asList(
                RequestingExtraPassengersState::class.java,
                PrescheduleExtraPassengersState::class.java,
                OnDemandExtraPassengersState::class.java,
                RequestingTravelReasonState::class.java,
                PrescheduleDetailsState::class.java
            ),
            { View.VISIBLE },
            ifStateReturnOrElse(
                RequestingTimeslotsMethodsState::class.java,
                { castState ->
                    if (BookingFlowStepsLoaderMode.SCHEDULE_SKELETON == castState.payload.bookingFlowStepsLoaderMode) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                },
                View.GONE
            )
        )
    }

    /**
     * A new paged LiveData is created on each call. Observers of the previous one keep the old
     * results until they read getExpenseCodes again.
     */
    fun searchExpenseCodes(expenseCode: String?) {
        expenseCodeResults = ExpenseCodesRepository().getPagedResult(expenseCode)
        notifyChange()
    }

    /**
     * Seconds are converted to milliseconds: 5 becomes 5000. A missing response or value gives 0,
     * so onZoomTimerFinished is scheduled with no delay.
     */
    fun startZoomChangeTimer() {
        val zoomTimeInSeconds = state?.payload?.proposalResponse?.zoomTimeInSeconds ?: 0
        ActivityUtil.scheduleOnMainThread({ onZoomTimerFinished() }, zoomTimeInSeconds * 1000L)
    }

    fun getCount(): LiveData<Int> {
        return countLiveData
    }

    fun onMultiLegFinishedAction(multiLegFinishedAction: String?) {
        MultiLegFinishedActionHandler.handle(multiLegFinishedAction)
    }

    fun getNoncePaymentRequest(): StateFlow<NoncePaymentRequest?> {
        return noncePaymentRequest
    }

    fun getImmediateAcceptLoaderVisibility(): Int {
        return ifStateReturnOrElse(
            RequestingImmediateAcceptPrescheduleProposalState::class.java,
            { View.VISIBLE },
            View.GONE
        )
    }

    fun getPrescheduleViewModel(): MutableLiveData<PrescheduleViewModel>? {
        return prescheduleViewModelData
    }

    /**
     * A second tap on the selected card books it through checkExpiredProposal. The null check
     * makes a null card with no current selection fall through to selectProposal, which clears the
     * selection.
     */
    fun onProposalCardClicked(proposalCardUiModel: ProposalCardUiModel?) {
        if (selectedProposalIdFlow.value == proposalCardUiModel?.proposalId && selectedProposalIdFlow.value != null) {
            checkExpiredProposal()
        } else {
            selectProposal(proposalCardUiModel)
        }
    }

    fun getAccountInactiveErrors(): StateFlow<AccountInactiveError> {
        return errorHandler.accountInactiveError
    }

    /**
     * Any type other than OnDemand and Prescheduled is ignored.
     */
    fun onRebookClicked(baseProposalType: BaseProposalType) {
        when (baseProposalType) {
            BaseProposalType.OnDemand -> rebookExpiredProposal()
            BaseProposalType.Prescheduled -> rebookExpiredPrescheduledProposal()
            else -> Unit
        }
    }

    fun getApiErrors(): StateFlow<APIError> {
        return errorHandler.apiError
    }

    /**
     * The cast assumes the machine is a TripStateMachine and fails otherwise.
     */
    fun resetTripStateMachine() {
        (stateMachine as TripStateMachine).reset()
    }

    fun getErrors(): StateFlow<Throwable> {
        return errorHandler.error
    }

    fun getExpiredProposal(): StateFlow<ExpiredProposal?> {
        return expiredProposal
    }

    /**
     * Uses the state's own visibility only when help and support actions are hidden and the state
     * is not one of the two list states. Otherwise, and outside a ProposalState, the view is GONE.
     */
    fun getProposalMainViewVisibility(): Int {
        val visibility = ifStateReturnOrElse(
            ProposalState::class.java,
            { castState ->
                if (!castState.payload.corePayload.isHelpSupportActionsVisible
                    && castState !is PrescheduleProposalsListState && castState !is ProposalsListState
                ) {
                    castState.visibility
                } else {
                    View.GONE
                }
            },
            View.GONE
        )
        val stateClass = if (state != null) state.javaClass else null
        LOGGER.debug("getProposalMainViewVisibility visible: ${visibility != null && visibility == View.VISIBLE}state: $stateClass")
        return visibility
    }

    fun getScheduleInfo(): RideScheduleUiModel {
        return scheduleMapper.mapRideSchedule(rideScheduleRepository.rideSchedule)
    }

    fun getUnsupportedAppVersion(): StateFlow<UnsupportedAppVersion> {
        return errorHandler.unsupportedAppVersion
    }

    /**
     * Visible in the three list and accepting states, except in
     * RequestingImmediateAcceptPrescheduleProposalState, which the loader from
     * getImmediateAcceptLoaderVisibility covers.
     */
    fun getProposalsListVisibility(): Int {
        val excludedStates = ArrayList<Class<*>>().apply {
            add(RequestingImmediateAcceptPrescheduleProposalState::class.java)
        }
        return ifStateOfAnyAndIsNotReturnOrElse(
            Arrays.asList(
                PrescheduleProposalsListState::class.java,
                RequestingAcceptPrescheduleProposalState::class.java,
                ProposalsListState::class.java
            ),
            excludedStates,
            { View.VISIBLE },
            View.GONE
        )
    }

    fun getSections(): StateFlow<ProposalSections> {
        return sectionsFlow
    }

    /**
     * onActivityResult checks for this same value, so the two must stay equal.
     */
    override fun getRequestCodes(): List<Int> {
        // multi-leg request code
        return Arrays.asList(16)
    }

    /**
     * Becomes INVISIBLE, which keeps its layout space, when the selected proposal's timeToExpiry
     * is zero or less (0.0 is the fallback value), the state asks for VISIBLE and timerRemaining
     * is zero or less. For example, an expiry of 0.0 gives INVISIBLE, while 20.0 keeps the state's
     * VISIBLE. Outside a ProposalState it is INVISIBLE.
     */
    fun getProgressContainerVisibility(): Int {
        return ifStateReturnOrElse(
            ProposalState::class.java,
            { castState ->
                val proposalsProgressContainerVisibility = castState.proposalsProgressContainerVisibility
                val timerTime = ObjectUtils.resolveOrElse(
                    { castState.payload.selectedProposalContainer.proposal.timeToExpiry },
                    0.0
                )
                if (timerTime <= 0.0 && proposalsProgressContainerVisibility == View.VISIBLE && timerRemaining <= 0L) {
                    View.INVISIBLE
                } else {
                    proposalsProgressContainerVisibility
                }
            },
            View.INVISIBLE
        )
    }

    /**
     * Same rule as getProgressContainerVisibility, applied to the state's
     * proposalsProgressVisibility.
     */
    fun getProgressVisibility(): Int {
        return ifStateReturnOrElse(
            ProposalState::class.java,
            { castState ->
                val proposalsProgressVisibility = castState.proposalsProgressVisibility
                val timerTime = ObjectUtils.resolveOrElse(
                    { castState.payload.selectedProposalContainer.proposal.timeToExpiry },
                    0.0
                )
                if (timerTime <= 0.0 && proposalsProgressVisibility == View.VISIBLE && timerRemaining <= 0L) {
                    View.INVISIBLE
                } else {
                    proposalsProgressVisibility
                }
            },
            View.INVISIBLE
        )
    }

    /**
     * Returns the saved expense code only in the expense code state, and only when its origin and
     * destination match the current route exactly; all four coordinates are compared with ==. Any
     * missing value or any difference gives null.
     */
    fun getRecentExpenseCode(): RecentExpenseCode? {
        return ifStateReturnOrElse(
            ProposalExpenseCodeState::class.java,
            { castState ->
                val recentExpenseCode = repositoriesContainer.recentExpenseCodeRepository.recentExpenseCode
                val originLatLng = castState?.payload?.originLatLng
                val destinationLatLng = castState?.payload?.destinationLatLng
                if (recentExpenseCode != null && recentExpenseCode.originLocation != null
                    && recentExpenseCode.destinationLocation != null && originLatLng != null
                    && destinationLatLng != null
                    && recentExpenseCode.originLocation.latitude == originLatLng.lat
                    && recentExpenseCode.originLocation.longitude == originLatLng.lng
                    && recentExpenseCode.destinationLocation.latitude == destinationLatLng.lat
                    && recentExpenseCode.destinationLocation.longitude == destinationLatLng.lng
                ) {
                    recentExpenseCode
                } else {
                    null
                }
            },
            null
        )
    }

    /**
     * super is always called first. For this request code, a successful result forwards each extra
     * whose key is one of the four action names; the extras' values are ignored. A cancelled
     * result, or one without data, forwards null. Returning true marks the result as handled; any
     * other code returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        super.onActivityResult(requestCode, resultCode, data)
        // multi-leg request code
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val finishedActions =
                    arrayOf("CLOSE_PROPOSALS", "ACCEPT_PROPOSALS", "REQUEST_PROPOSALS_AGAIN", "RESET_TO_DROPOFF")
                val actions = data.extras?.keySet()?.filter { key -> key in finishedActions }
                actions?.forEach { action -> onMultiLegFinishedAction(action) }
            } else {
                onMultiLegFinishedAction(null)
            }
            return true
        }
        return false
    }

    fun getHiddenViewVisibility(): Int {
        return View.GONE
    }

    /**
     * The lazy flow is created on the first call, and later calls return the same instance.
     */
    override fun getMapElements(): Flow<MapElements> {
        return mapElementsLazy.value
    }

    fun getPriceBreakdown(): MutableState<PriceBreakdown?> {
        return priceBreakdownState
    }

    /**
     * Closes the price breakdown alert.
     */
    fun onPresentRideClicked() {
        priceBreakdownState.value = null
    }

    fun logLaunch() {
        ProposalsScreenLaunchAnalyticsEvent().send()
    }

    fun getSelectedProposalId(): StateFlow<ProposalId?> {
        return selectedProposalIdFlow
    }

    fun getHasTimeToExpiry(): androidx.compose.runtime.State<Boolean> {
        return hasTimeToExpiryState
    }

    /**
     * Also matched on the exact state class. A state with no negative action gets null.
     */
    override fun getNegativeButtonEvent(fromState: State<*>): Class<out Event<*>>? {
        return when (fromState.javaClass) {
            AcceptProposalRefusedErrorState::class.java -> AcceptProposalRefusedErrorCancelBtnEvent::class.java
            AcceptProposalUnableSmallVanWithCbErrorState::class.java ->
                AcceptProposalCantProposalSmallVanWithCBErrorMultipleProposalsOkBtnEvent::class.java
            AcceptProposalAcceptanceRefusedErrorState::class.java ->
                AcceptProposalAcceptanceRefusedErrorNegativeBtnEvent::class.java
            else -> null
        }
    }

    fun getIsExpanded(): MutableState<Boolean> {
        return isExpandedState
    }

    fun getExpiringSectionTypes(): androidx.compose.runtime.State<List<SectionType>> {
        return expiringSectionTypesState
    }

    /**
     * Only "RETRY", the action of the "no longer available" row, is handled.
     */
    fun onActionTypeClicked(actionType: String) {
        if ("RETRY" == actionType) {
            requestProposalsAgain()
        }
    }

    override fun getZoomState(): Flow<ZoomState> {
        return zoomStateFlow
    }

    /**
     * Dispatched with the given container, which may be null.
     */
    override fun onProposalSelected(selectedProposal: RideProposalContainer?) {
        stateMachine.dispatch(Event.Builder(ProposalResponseProcessedEvent::class.java).setPayload(selectedProposal))
    }

    fun getTimerState(): StateFlow<TimerState> {
        return timerFlow
    }

    override fun onZoomButtonClicked(activity: Activity, model: ZoomButtonModel<*>) {
    }

    fun clearExpiredProposal() {
        expiredProposal.value = null
    }

    fun stopTimer() {
        timerObject.stop()
    }

    /**
     * Unregistering before super pairs with the registration in init.
     */
    override fun onCleared() {
        eventBus.unregister(this)
        super.onCleared()
    }

    /**
     * Delivered on the main thread. The accept request goes out only if the machine is still
     * waiting in RequestingAcceptProposalState when the searching screen opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchingForDriverActivityOpenedEvent(event: SearchingForDriverActivityOpenedEvent) {
        if (state is RequestingAcceptProposalState) {
            sendAcceptProposalRequest(state as RequestingAcceptProposalState)
        }
    }

    /**
     * The list-shown handling runs only when the list is entered from one of the two processing
     * states. Returning to the list from another state therefore neither remaps sections nor
     * restarts the countdown. After that, a single if-else chain runs: only the first branch whose
     * class matches the current state runs, so the order of branches matters.
     */
    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        super.onStateChanged(newState, previousState, stateChangeType)
        if ((isInState(ProposalsListState::class.java) || isInState(PrescheduleProposalsListState::class.java))
            && (previousState is ProcessingProposalResponseState
                    || previousState is ProcessingValidatePrescheduleRideResponseState)
        ) {
            onProposalsListShown()
        }
        // Exits are skipped, so only entering or changing to a state whose payload asks for it
        // schedules the zoom timer, and never in prescheduling.
        if (SpecificStateChangeListener.StateChangeType.STATE_EXITED != stateChangeType
            && newState.statePayload is ProposalStatePayload
        ) {
            val statePayload = newState.statePayload as ProposalStatePayload
            if (statePayload.isStartZoomChangeTimer && newState !is PrescheduleState) {
                startZoomChangeTimer()
            }
        }
        if (isInState(RequestingProposalState::class.java)) {
            // newState is cast to RequestingProposalState here, so this branch relies on the
            // current state and newState being the same state.
            sendProposalRequest(newState as RequestingProposalState<*>)
        } else if (isInState(RequestingAcceptProposalState::class.java)
            && SpecificStateChangeListener.StateChangeType.STATE_ENTERED == stateChangeType
        ) {
            // As for prescheduled rides, the booking is sent once the searching-for-driver screen
            // reports it has opened.
            val payload = newState.statePayload as ProposalStatePayload
            // Carries the addresses and passenger count the searching screen needs.
            postViewAction(
                ViewAction(
                    "start_searching_for_driver_activity",
                    SearchingForDriverData(
                        origin = payload.originAddress?.proposalAddress,
                        destination = payload.destinationAddress?.proposalAddress,
                        passengersCount = payload.corePayload.passengersCount
                    )
                )
            )
        } else if (isInState(ProcessingProposalResponseState::class.java)) {
            onProposalResponse(
                ifStateReturnOrElse(
                    ProcessingProposalResponseState::class.java,
                    { castState -> castState.payload.proposalResponse },
                    null
                )
            )
        } else if (isInState(GetProposalEmailVerificationErrorState::class.java)) {
            showEmailVerificationDialog(newState as GetProposalEmailVerificationErrorState)
        } else if (isInState(GetProposalSkipBillingAnnouncementErrorState::class.java)) {
            // The announcement's callback is empty, so this view model dispatches nothing when it
            // closes.
            val apiError = (newState as GetProposalSkipBillingAnnouncementErrorState).payload.apiError
            val proposalId = state.payload?.selectedProposalContainer?.proposal?.proposalId
            val action = AnnouncementViewAction(apiError, { }, proposalId)
            postViewAction(ViewAction("show_skip_billing_announcement_action", action))
        } else if (isInState(GetProposalSubscriptionRequiredErrorState::class.java)) {
            val apiError = (newState as GetProposalSubscriptionRequiredErrorState).payload.apiError
            val proposalId = state.payload?.selectedProposalContainer?.proposal?.proposalId
            val action = AnnouncementViewAction(apiError, { }, proposalId)
            postViewAction(ViewAction("show_subscription_announcement_action", action))
        } else if (isInState(AcceptProposalVoucherErrorState::class.java)) {
            // Safe casts mean a missing error yields a dialog with a null announcement. Either
            // navigation action resets the machine to its first idle state before starting its
            // activity, and dismissing also resets.
            val apiError = (newState as? AcceptProposalVoucherErrorState)?.payload?.apiError as? APIError
            val announcement = apiError?.announcement
            val dialog = AnnouncementDialog.builder()
                .setAnnouncement(announcement)
                .setActionListener { action ->
                    if (AnnouncementButtonAction.OPEN_PROMO == action) {
                        dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java)
                        postViewAction(
                            ViewAction(
                                "start_activity",
                                StartActivityAction(Intent(getApplication(), PromoCodesActivity::class.java), 7)
                            )
                        )
                    } else if (AnnouncementButtonAction.OPEN_BILLING == action) {
                        dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java)
                        postViewAction(
                            ViewAction(
                                "start_activity",
                                StartActivityAction(Intent(getApplication(), EditCreditCardActivity::class.java), 4)
                            )
                        )
                    }
                }
                .setDismissListener { _ -> dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) }
                .build()
            postViewAction(ViewAction("show_announcement_dialog_action", dialog))
        } else if (isInState(BusStationDialogState::class.java)) {
            showBusStationDialog()
        } else if (isInState(ShowTermsAndConditionsState::class.java)) {
            val payload = newState.payload as ProposalStatePayload
            postViewAction(
                ViewAction("show_terms_and_conditions_announcement_action", payload.selectedProposalContainer)
            )
        } else if (isInState(TermsAndConditionsAcceptedState::class.java)) {
            sendAcceptTermsAndConditionsAppEventRequest(newState as ProposalState<*>)
        } else if (isInState(TermsAndConditionsRejectedState::class.java)) {
            handleTermsAcceptance(false)
        } else if (isInState(AcceptProposalVoucherCodeErrorState::class.java)) {
            // The bus event is posted even when no error is stored; the dialog is built only when
            // there is one. Unlike the voucher branch above, the navigation actions here start
            // their activity without a reset, and only dismissing resets.
            eventBus.post(VoucherCodeErrorShownEvent())
            if (state.payload.apiError != null) {
                val apiError = state.payload.apiError as VoucherCodeError
                val dialog = AnnouncementDialog.builder()
                    .setAnnouncement(apiError.announcement)
                    .setActionListener { action ->
                        if (AnnouncementButtonAction.OPEN_PROMO == action) {
                            postViewAction(
                                ViewAction(
                                    "start_activity",
                                    StartActivityAction(Intent(getApplication(), PromoCodesActivity::class.java), 7)
                                )
                            )
                        } else if (AnnouncementButtonAction.OPEN_BILLING == action) {
                            postViewAction(
                                ViewAction(
                                    "start_activity",
                                    StartActivityAction(
                                        Intent(getApplication(), EditCreditCardActivity::class.java),
                                        4
                                    )
                                )
                            )
                        }
                    }
                    .setDismissListener { _ -> dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) }
                    .build()
                postViewAction(ViewAction("show_announcement_dialog_action", dialog))
            }
        } else if (isInState(AcceptProposalCreditCardInvalidErrorState::class.java)) {
            // Uses the same skip-billing announcement action as the get-proposal billing errors.
            val apiError = (newState as AcceptProposalCreditCardInvalidErrorState).payload.apiError
            val proposalId = state.payload?.selectedProposalContainer?.proposal?.proposalId
            val action = AnnouncementViewAction(apiError, { }, proposalId)
            postViewAction(ViewAction("show_skip_billing_announcement_action", action))
        } else if (isInState(AcceptProposalPaymentMethodNotSupportedErrorState::class.java)) {
            // The positive and negative buttons dispatch their events carrying the same API error.
            // The third callback resets the machine to its first idle state.
            val apiError = (newState as AcceptProposalPaymentMethodNotSupportedErrorState).payload.apiError as APIError
            val action = AnnouncementUtilsDialogAction(
                apiError,
                {
                    dispatchEventWithPayload(
                        AcceptProposalPaymentMethodNotSupportedErrorAnnouncementPositiveBtnEvent::class.java,
                        apiError
                    )
                },
                {
                    dispatchEventWithPayload(
                        AcceptProposalPaymentMethodNotSupportedErrorAnnouncementNegativeBtnEvent::class.java,
                        apiError
                    )
                },
                { dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) },
                AccessFromScreenEnum.Proposal
            )
            postViewAction(ViewAction("dialog_from_announcement_utils_action", action))
        } else if (isInState(AcceptProposalRiderMissingCPFErrorState::class.java)) {
            // With an announcement, the positive action dispatches the CPF event and both other
            // callbacks reset. Without one, a cancelable generic server-error dialog is shown
            // whose OK button resets.
            val apiError = (newState as? AcceptProposalRiderMissingCPFErrorState)?.payload?.apiError as? APIError
            if (apiError != null && apiError.announcement != null) {
                val action = AnnouncementUtilsDialogAction(
                    apiError,
                    { dispatchEventWithPayload(AcceptProposalRiderMissingCPFErrorPositiveBtnEvent::class.java, apiError) },
                    { dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) },
                    { dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) },
                    AccessFromScreenEnum.Proposal
                )
                postViewAction(ViewAction("dialog_from_announcement_utils_action", action))
            } else {
                val dialog = ApiErrorDialog.builder()
                    .setCancelable(true)
                    .setMessage(
                        ViaRiderApplication.getInstance().lokaliseResources.getString(via.rider.infra.R.string.error_server)
                    )
                    .setPositiveButtonText(ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.ok))
                    .setPositiveButtonListener { _, _ -> dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) }
                    .build()
                postViewAction(ViewAction("show_api_error_action", dialog))
            }
        } else if (isInState(RequestingWebVerificationDetailsProposalState::class.java)) {
            // The payload is cast to ProposalCpfVerificationStatePayload. A missing web view state
            // resets the machine without sending any request.
            val webVerificationState =
                ((newState as? RequestingWebVerificationDetailsProposalState)?.payload as ProposalCpfVerificationStatePayload?)
                    ?.webViewState
            if (webVerificationState != null) {
                // A request error dispatches AcceptProposalErrorEvent. Success always resets the
                // machine first. The verification screen starts only when both the URL and the
                // success redirect URL are non-empty; otherwise a generic server-error dialog is
                // shown.
                GetWebVerificationDetailsRequest(
                    clientDetails,
                    webVerificationState.env,
                    riderId,
                    webVerificationState.stage,
                    LocaleUtils.getLocale(getApplication()),
                    null,
                    { error -> dispatchEventWithPayload(AcceptProposalErrorEvent::class.java, error) },
                    { response ->
                        dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java)
                        if (!TextUtils.isEmpty(response.url) && !TextUtils.isEmpty(response.successRedirectUrl)) {
                            val intent = Intent(getApplication(), WebVerificationActivity::class.java)
                            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", response.url)
                            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", response.title)
                            intent.putExtra(
                                "via.rider.activities.BaseWebViewActivity.EXTRA_WEBVIEW_TYPE",
                                response.webViewType
                            )
                            intent.putExtra(
                                "via.rider.activities.BaseWebViewActivity.EXTRA_REDIRECT_URL",
                                response.successRedirectUrl
                            )
                            // Taken from the cached account, and null when no account response is
                            // cached.
                            val phoneDetails = (accountDataManager.data.value as GetAccountResponse?)
                                ?.riderAccount?.riderProfile?.contact?.phone
                            intent.putExtra("via.rider.activities.WebVerificationActivity.EXTRA_PHONE_DETAILS", phoneDetails)
                            intent.putExtra("via.rider.activities.WebVerificationActivity.EXTRA_BROADCAST_RESULTS", true)
                            intent.putStringArrayListExtra(
                                "via.rider.activities.BaseWebViewActivity.EXTRA_JAVASCRIPT_ALLOWED_DOMAINS",
                                response.javaScriptAllowedDomains
                            )
                            intent.putExtra(
                                "via.rider.activities.WebVerificationActivity.EXTRA_MPARTICLE_SCREEN_SOURCE",
                                "booking"
                            )
                            intent.putExtra(
                                "via.rider.activities.WebVerificationActivity.EXTRA_MPARTICLE_ACCESS_FROM",
                                AccessFromScreenEnum.Proposal.value
                            )
                            postViewAction(ViewAction("start_activity", StartActivityAction(intent, 50)))
                        } else {
                            postViewAction(
                                ViewAction(
                                    "show_api_error_action",
                                    ApiErrorDialog.builder()
                                        .setMessage(
                                            ViaRiderApplication.getInstance().lokaliseResources
                                                .getString(via.rider.infra.R.string.error_server)
                                        )
                                        .build()
                                )
                            )
                        }
                    }
                ).send()
            } else {
                dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java)
            }
        } else if (isInState(ProcessingProposalDeeplinkState::class.java)
            && SpecificStateChangeListener.StateChangeType.STATE_ENTERED == stateChangeType
        ) {
            // Runs only on entry, so other change types while the machine stays in this state do
            // not resolve the link again.
            resolveProposalDeeplink(newState)
        }
    }

    /**
     * A proposal deeplink's missing pickup (without one, the current location) and drop-off halves are looked up,
     * then proposals are requested between them; a failed lookup goes back to the idle state.
     */
    private fun resolveProposalDeeplink(deeplinkState: State<*>) {
        val payload = deeplinkState.payload as ProposalStatePayload
        val currentLocation =
            LatLngUtils.getCurrentLocation(LastKnownLocationProvider.getInstance(), CityFeatures.get().defaultLocation)
        // Observed on the main thread, so the payload writes and the dispatch happen there. The
        // current location, with the city's default location as fallback, is handed to the
        // resolver.
        ProposalDeeplinkResolver(getApplication(), payload.proposalDeeplink, currentLocation).resolve()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ deeplink ->
                payload.corePayload.originLatLng = deeplink.pickupLoc
                // Both pickup and drop-off coordinates and addresses are written into corePayload
                // before ClickOnRequestProposalsAgainEvent is dispatched.
                payload.corePayload.originAddress = addressOf(deeplink.pickupAddress, deeplink.pickupLoc!!)
                payload.corePayload.destinationLatLng = deeplink.dropoffLoc
                payload.corePayload.destinationAddress = addressOf(deeplink.dropoffAddress, deeplink.dropoffLoc!!)
                dispatchEvent(ClickOnRequestProposalsAgainEvent::class.java)
            }, { dispatchEvent(ProposalResetToFirstIdleStateErrorEvent::class.java) })
    }

    /**
     * Builds an address from the display text and fills in its latitude and longitude from the
     * given point.
     */
    private fun addressOf(text: String?, latLng: ViaLatLng): AddressEntity =
        AddressEntity(text).apply {
            latitude = latLng.lat
            longitude = latLng.lng
        }

    fun isKeyboardOpen(): Boolean {
        // False is the fallback value passed to resolveOrElse.
        return ObjectUtils.resolveOrElse({ state.statePayload.corePayload.isKeyboardOpen }, false)
    }

    fun cancelExpiryTimer() {
        timerObject.stop()
    }

    /**
     * The countdown stops first, so an old expiry cannot fire against the new request.
     * Prescheduled states use the prescheduled rebook event, other states use the on-demand
     * request-again event, and a null state does nothing.
     */
    fun requestProposalsAgain() {
        stopTimer()
        if (state is PrescheduleState) {
            dispatchEvent(RebookExpiredPreschdeuledProposalEvent::class.java)
        } else if (state != null) {
            dispatchEvent(ClickOnRequestProposalsAgainEvent::class.java)
        }
    }

    fun isExtraPassengersState(): Boolean {
        return ifStateOfAnyReturnOrElse(
            Arrays.asList(PrescheduleExtraPassengersState::class.java, OnDemandExtraPassengersState::class.java),
            { true },
            false
        )
    }

    /**
     * The container may be null; selectProposalAndReset passes whatever it was given.
     */
    fun trackPickupDropoff(selectedProposalContainer: RideProposalContainer?) {
        searchingForDriverUseCase.execute(
            state.payload.originAddress,
            state.payload.destinationAddress,
            selectedProposalContainer
        )
    }

    override fun setSessionActive(active: Boolean) {
        sessionActive = active
    }

    /**
     * The countdown stops once the user is known and before sending, so expiry cannot fire while
     * the accept is in flight. The result reaches onAcceptProposalSuccess or handleAcceptError.
     */
    fun sendAcceptProposalRequest(currentState: ProposalState<*>) {
        withWhoAmI { user ->
            timerObject.stop()
            repositoriesContainer.proposalsRepository.executeAcceptProposal(
                user,
                clientDetails,
                repositoriesContainer.cityRepository.currentCityId,
                currentState,
                { response -> onAcceptProposalSuccess(response) },
                { error -> handleAcceptError(error) }
            )
        }
    }

    fun getProposalSelected(): androidx.compose.runtime.State<Boolean> {
        return proposalSelectedState
    }

    /**
     * Adds one default item only when there are neither on-demand nor public-transport proposals.
     */
    override fun addItems(currentItems: MutableList<DrawerItem>) {
        if (!hasOnDemandProposals() && !hasPublicTransportProposals()) {
            currentItems.add(DrawerItem())
        }
    }

    /**
     * The analytics context is filled and pushed before the request. The route comes from the
     * requesting state, while the current map location is read from state.
     */
    fun sendProposalRequest(requestingProposalState: RequestingProposalState<*>) {
        val fromAnalyticsContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        fromAnalyticsContext.setPickupDropoffAddresses(
            requestingProposalState.payload.originAddress.proposalAddress,
            requestingProposalState.payload.destinationAddress.proposalAddress,
            LatLngFormatter.format(requestingProposalState.payload.originLatLng),
            LatLngFormatter.format(requestingProposalState.payload.destinationLatLng),
            LatLngFormatter.format(state.payload.currentMapLocation)
        )
        fromAnalyticsContext.pushToAnalyticsContext()
        withWhoAmI { user ->
            requestProposals(user, requestingProposalState)
        }
    }

    fun setBookingMarkersViewModel(data: MutableLiveData<BookingMarkersViewModel>?) {
        bookingMarkersData = data
    }

    fun getAnalyticsData(): ProposalAnalyticsData? {
        return analyticsContext
    }

    fun isTimeslotsState(): Boolean {
        return ifStateReturnOrElse(PrescheduleTimeslotsState::class.java, { true }, false)
    }

    fun setPrescheduleViewModel(data: MutableLiveData<PrescheduleViewModel>?) {
        prescheduleViewModelData = data
    }

    fun getSelectedProposalText(): StateFlow<String?> {
        return selectedProposalText
    }

    /**
     * The on-demand block runs only in ProposalsListState and the prescheduled block only in
     * PrescheduleProposalsListState; each maps sections, selects the first card, starts the
     * countdown and updates expiry states. Analytics are sent only when sections were built. A
     * prescheduled list with no validate response therefore reports nothing.
     */
    fun onProposalsListShown() {
        var requestId: String?
        var proposalsCount: Int
        var multiProviderProposalsCount: Int
        var sections: ProposalSections?
        val proposalResponse = if (state is ProposalsListState) state.payload.proposalResponse else null
        if (proposalResponse != null) {
            requestId = proposalResponse.requestId
            proposalsCount = proposalResponse.proposals?.size ?: 0
            multiProviderProposalsCount = countMultiProviderProposals(proposalResponse)
            sections = proposalFormatter.mapProposalResponse(proposalResponse)
            lastResponse = proposalResponse
            sectionsFlow.value = sections!!
            val firstProposalCard = sectionsFlow.value.firstProposalCard
            if (firstProposalCard == null) {
                // Automatic selections pass false, so they are not reported as taps. A list with
                // no cards clears the selection.
                selectProposal(null, false)
            } else {
                selectProposal(firstProposalCard, false)
            }
            val timeToExpiry = getTimeToExpiryFromProposalResponse(proposalResponse)
            if (timeToExpiry > 0) {
                timerObject.start(timeToExpiry)
            }
            updateExpiryStates(proposalResponse)
        } else {
            sections = null
            requestId = ""
            proposalsCount = 0
            multiProviderProposalsCount = 0
        }
        if (state is PrescheduleProposalsListState) {
            val payload = state.payload as PrescheduleStatePayload
            val validatePrescheduledRideResponse = payload.validatePrescheduledRideResponse
            if (validatePrescheduledRideResponse != null) {
                val prescheduleRequestId = validatePrescheduledRideResponse.requestId ?: ""
                val proposals = validatePrescheduledRideResponse.proposals?.size ?: 0
                // The single proposal counts alongside the list: one single proposal plus three
                // listed gives 4.
                proposalsCount = (if (validatePrescheduledRideResponse.proposal != null) 1 else 0) + proposals
                multiProviderProposalsCount = countPrescheduleMultiProviders(validatePrescheduledRideResponse)
                sections = proposalFormatter.mapPrescheduledResponse(
                    validatePrescheduledRideResponse,
                    rideScheduleRepository.rideSchedule ?: RideSchedule()
                )
                lastResponse = validatePrescheduledRideResponse
                sectionsFlow.value = sections!!
                prescheduleViewModelData?.value?.setProposalModel(sections)
                val firstProposalCard = sectionsFlow.value.firstProposalCard
                if (firstProposalCard == null) {
                    selectProposal(null, false)
                } else {
                    selectProposal(firstProposalCard, false)
                }
                val timeToExpiry = getTimeToExpiryFromValidateResponse(validatePrescheduledRideResponse)
                if (timeToExpiry > 0) {
                    timerObject.start(timeToExpiry)
                }
                updatePrescheduleExpiryStates(validatePrescheduledRideResponse)
                requestId = prescheduleRequestId
            }
        }
        if (sections != null) {
            trackProposalsReceived(requestId, proposalsCount, multiProviderProposalsCount, sections)
        }
    }

    fun getBookingMarkersViewModel(): MutableLiveData<BookingMarkersViewModel>? {
        return bookingMarkersData
    }

    /**
     * The id is written first because findSelectedProposal reads it. Route flag, text and expiry
     * flag follow from the resolved proposal. The machine is told about the selection only when a
     * proposal matched. Only user taps are reported to analytics; automatic selections pass false.
     */
    fun selectProposal(proposalCardUiModel: ProposalCardUiModel?, userTap: Boolean = true) {
        selectedProposalIdFlow.value = proposalCardUiModel?.proposalId
        val selectedProposal = findSelectedProposal()

        canShowRouteState.value = selectedProposal?.proposal?.canShowRoute() ?: false
        selectedProposalText.value = SelectedProposalTextMapper.map(selectedProposal)
        if (selectedProposal != null) {
            dispatchEventWithPayload(ClickProposalAdapterItemEvent::class.java, selectedProposal)
        }

        val timeToExpiry = selectedProposal?.proposal?.timeToExpiry
        hasTimeToExpiryState.value = timeToExpiry != null && timeToExpiry > 0.0
        proposalSelectedState.value = proposalCardUiModel?.proposalId != null
        // Written last, so the map elements change only after the other selection states are set.
        selectedProposalCardFlow.value = proposalCardUiModel

        val proposalId = proposalCardUiModel?.proposalId
        if (proposalCardUiModel != null && proposalId != null && userTap) {
            trackProposalClicked(
                proposalId,
                proposalCardUiModel.alternativeDeparturesTitle,
                proposalCardUiModel.requestId
            )
        }
    }

    fun getPaymentLoading(): StateFlow<Boolean> {
        return paymentLoadingFlow
    }

    fun getDrawerRouter(): DrawerRouter {
        return drawerNavigator
    }

    /**
     * Reads the selected proposal's public transport info and pickup description from the payload.
     * Confirming and dismissing both dispatch the same event, so either one ends the dialog state.
     */
    fun showBusStationDialog() {
        val selectedProposalContainer = state.payload.selectedProposalContainer
        val publicTransportInfo = selectedProposalContainer.proposal.rideInfo.publicTransportInfo
        val description = selectedProposalContainer.proposal.rideInfo.pickup?.location?.description
        val listener = object : BusStationDialog.Listener {
            override fun onConfirmClicked() {
                stateMachine.dispatch(Event.Builder(ClickBusStationDialogButtonEvent::class.java))
            }

            override fun onDismissed() {
                stateMachine.dispatch(Event.Builder(ClickBusStationDialogButtonEvent::class.java))
            }
        }
        postViewAction(ViewAction("show_api_error_action", BusStationDialogData(publicTransportInfo, description, listener)))
    }

    companion object {
        private val LOGGER = ViaLogger.getLogger(ProposalViewModel::class.java)

        /**
         * The ride cost converted with toInt is the amount here. startNoncePaymentFlow skips
         * payment when the request's priceInCents is zero or less, so a zero-cost proposal books
         * without a nonce. Both boolean flags are always false.
         */
        fun createPaymentRequest(rideProposalContainer: RideProposalContainer): PaymentRequest {
            val rideCost = rideProposalContainer.proposal.rideInfo.rideCost
            return PaymentRequest(rideCost.toInt(), rideProposalContainer.currency, false, false)
        }
    }
}
