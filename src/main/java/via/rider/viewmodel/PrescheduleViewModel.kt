/*
 * Runs the booking of a scheduled (prescheduled) ride as a state machine. Each state change
 * reaching onStateChanged starts one side effect: a city lookup, a timeslot-method or timeslot
 * request, ride validation, booking, or the confirmation drawer or dialog. Network callbacks
 * dispatch new events that carry the response, so the next state finds it in its payload and the
 * cycle goes on. Validation errors go to the shared error holder, and timeslot and city errors go
 * to apiErrorFlow. Booking starts only when the event bus reports that the searching-for-driver
 * screen has opened, so the instance registers on the bus when it is built and unregisters in
 * onCleared.
 */
package via.rider.viewmodel

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Application
import android.content.Intent
import android.view.View
import androidx.lifecycle.viewModelScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import via.rider.AppModule
import via.rider.GoogleLocationTypeTracker
import via.rider.ViaRiderApplication
import via.rider.activities.nextrides.MyNextJourneysActivity
import via.rider.analytics.logs.preschedule.PrescheduleRideConfirmationEvent
import via.rider.analytics.logs.preschedule.PrescheduleRideConfirmationOrigin
import via.rider.components.tracking.BookingFlowTracker
import via.rider.dialog.PrescheduleConfirmationDialog
import via.rider.dialog.PrescheduleConfirmationDialogAction
import via.rider.dialog.dialogs.BusStationDialog
import via.rider.dialog.dialogs.BusStationDialogData
import via.rider.eventbus.event.PrescheduleBookingRequestedEvent
import via.rider.eventbus.event.RequestingValidatePrescheduledRideCancelledEvent
import via.rider.eventbus.event.RideScheduleClearedEvent
import via.rider.eventbus.event.SearchingForDriverActivityOpenedEvent
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.features.preschedule_confirmation.ui.PrescheduleConfirmationDrawerScreen
import via.rider.features.proposal.di.ProposalComponent
import via.rider.features.proposal.model.ProposalGroups
import via.rider.features.proposal.ui.ProposalDrawerScreen
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.LocationPolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.google.Geometry
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.PrescheduledConfirmationType
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo
import via.rider.frontend.entity.ride.RideProposal
import via.rider.frontend.entity.ride.TimeDisplayType
import via.rider.frontend.error.AccountInactiveError
import via.rider.frontend.error.UnsupportedAppVersion
import via.rider.frontend.response.PrescheduledRecurringRideResponse
import via.rider.frontend.response.PrescheduledTimeslotsResponse
import via.rider.frontend.response.ProposalResponse
import via.rider.frontend.response.ValidatePrescheduledRideResponse
import via.rider.frontend.response.mapper.getTimeWindowSpannableFromPrescheduleResponse
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ActivityUtil
import via.rider.infra.utils.KeyboardUtils
import via.rider.infra.utils.ListUtils
import via.rider.managers.FeatureFlags
import via.rider.model.AddressType
import via.rider.model.BookingFlowStepsLoaderMode
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
import via.rider.repository.OnBookingStarted
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.analytics.events.proposal.CityFlowData
import via.rider.statemachine.analytics.events.proposal.PuDoAnalyticsLog
import via.rider.statemachine.analytics.events.proposal.SetPuDoRequestedPrescheduledRideProposalAnalyticsLog
import via.rider.statemachine.events.GetCityResponseEvent
import via.rider.statemachine.events.proposal.SetTimeSlotsButtonClickEvent
import via.rider.statemachine.events.proposal.ValidatePrescheduledRideRequestSentEvent
import via.rider.statemachine.events.proposal.ValidatePreschedulesRideResponseEvent
import via.rider.statemachine.events.proposal.preschedule.AcceptPrescheduleProposalResponseEvent
import via.rider.statemachine.events.proposal.preschedule.ClickBookReturnEvent
import via.rider.statemachine.events.proposal.preschedule.ClickPrescheduleBusStationDialogNegativeButtonEvent
import via.rider.statemachine.events.proposal.preschedule.ClickPrescheduleBusStationDialogPositiveButtonEvent
import via.rider.statemachine.events.proposal.preschedule.ClickPrescheduleConfirmationDoneEvent
import via.rider.statemachine.events.proposal.preschedule.FlowTrackerNextStepEvent
import via.rider.statemachine.events.proposal.preschedule.PrescheduleProposalZoomTimerFinishedEvent
import via.rider.statemachine.events.proposal.preschedule.PrescheduleTimeslotsMethodsResponseEvent
import via.rider.statemachine.events.proposal.preschedule.PrescheduleTimeslotsResponseEvent
import via.rider.statemachine.events.proposal.preschedule.ValidatePrescheduledRideResponseProcessedEvent
import via.rider.statemachine.payload.PrescheduleConfirmationStatePayload
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.payload.ProcessingValidatePrescheduleRideResponseStatePayload
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.payload.RequestingTimeslotsMethodsStatePayload
import via.rider.statemachine.payload.RequestingTimeslotsStatePayload
import via.rider.statemachine.payload.TimeslotsStatePayload
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.RequestingAcceptProposalState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleBusStationDialogState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleConfirmationState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleRideConfirmedState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleTimeslotsState
import via.rider.statemachine.states.proposal.preschedule.ProcessingValidatePrescheduleRideResponseState
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingTimeslotsMethodsState
import via.rider.statemachine.states.proposal.preschedule.RequestingTimeslotsState
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState
import via.rider.statemachine.states.proposal.preschedule.StartPrescheduleFlowState
import via.rider.statemachine.states.proposal.preschedule.error.PrescheduleTimeslotsErrorState
import via.rider.statemachine.viewaction.ActivityResultAction
import via.rider.util.LatLngUtils
import via.smvvm.ViewAction
import via.smvvm.ViewModelEventHandler
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.analytics.AnalyticsContext
import via.statemachine.interfaces.SpecificStateChangeListener
import via.statemachine.utils.ObjectUtils
import java.util.Currency
import java.util.Locale

/**
 * The state machine hosted here accepts only PrescheduleState subtypes (see getType). Other
 * screens see this class through the StateMachineHost and ViewModelEventHandler interfaces.
 */
@HiltViewModel
class PrescheduleViewModel @Inject constructor(
    application: Application,
    private val proposalOptionUseCase: GetProposalOptionUseCase
) : ViaRiderStateMachineViewModel<PrescheduleState<*>>(application),
    StateMachineHost,
    ViewModelEventHandler {
    private var proposalModel: ProposalGroups? = null
    /**
     * Set only in acceptPrescheduleProposal, just before the booking request goes out. It stays
     * null until then, so getProposalType and isMultiProviderProposal reflect the last booked
     * proposal, not the one on screen.
     */
    private var proposalType: String? = null
    /**
     * Set together with proposalType from the selected proposal when booking starts, and null
     * before any booking.
     */
    private var proposalUuid: String? = null
    /**
     * Reset once the rider finishes a confirmation: through the done action in the dialog or
     * drawer, or directly when no ride schedule exists. It is not reset when the rider picks
     * book-return.
     */
    private val extraPassengersRepository = ExtraPassengersModule
        .getExtraPassengersRepository(
            application
        )
    /**
     * Turns each proposal of a validation response into the ProposalAnnouncementInfo entries that
     * processValidateResponse places in its ProposalResponse.
     */
    private val proposalMapper = ProposalComponent
        .get(
            application
        ).getProposalMapper()
    /**
     * Receives validation failures through handleValidateError, and its four error flows are
     * exposed by the getters below.
     */
    private val errorHandler = ProposalComponent
        .get(
            application
        ).errorFlowHolder()
    /**
     * Kept apart from errorHandler and fed by failed timeslot, timeslot-method and city requests.
     * It starts at null, and because it is a StateFlow, setting an error equal to the current
     * value emits nothing new.
     */
    private val apiErrorFlow: MutableStateFlow<APIError?> = MutableStateFlow(null)
    /**
     * Shows the confirmation drawer. Its screenFlow is also read by the zoom timer in
     * onStateChanged to see whether the proposal drawer is still on screen.
     */
    private val drawerManager = DrawerEntryPoint
        .drawerOf(application)
    /**
     * Singleton whose hasRideSchedule decides which confirmation path runs for non-third-party
     * proposals in PrescheduleConfirmationState.
     */
    private val rideScheduleRepository: RideScheduleRepository =
        RideScheduleRepository.getInstance()
    /**
     * Tells whether the destination lies inside a service polygon, and is used only for the
     * analytics flag in reportSetPuDoAnalytics.
     */
    private val destinationServiceAreaUseCase: LocationPolygonUseCase = LocationPolygonUseCase(
        PolygonsUpdateDelegateModule.getPolygonsUpdateDelegate()
    )
    /**
     * Finds the polygon that contains the origin or destination, so that its id can be reported in
     * analytics.
     */
    private val servicePolygonUseCase: ServiceAreaUseCase = ServiceAreaUseCase(
        PolygonsUpdateDelegateModule.getPolygonsUpdateDelegate()
    )
    /**
     * Supplies the extra parameters attached to the set-pickup/dropoff analytics log.
     */
    private val analyticsContext: AnalyticsContext = AnalyticsContext.getInstance()
    /**
     * Its only job here is to record whether the ride being booked is ASAP, through the
     * OnBookingStarted callback.
     */
    private val rideProposalRepository = AppModule
        .getInstance(application).getRideProposalRepository()

    /**
     * No state maps to an originating event, so null is returned for every state.
     */
    override fun getFromStateEvent(fromState: State<*>): Class<out Event<*>>? {
        return null
    }

    /**
     * A class literal of a generic type is raw, which makes the cast unchecked. Because of erasure
     * the same Class object is returned either way.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getType(): Class<PrescheduleState<*>> {
        return PrescheduleState::class.java as Class<PrescheduleState<*>>
    }

    /**
     * Only the timeslots error state is reported to the base class as an error state.
     */
    override fun getErrorStates(): List<Class<*>> {
        return listOf(
            PrescheduleTimeslotsErrorState::class.java,
        )
    }

    /**
     * This getter and the three below pass on errorHandler flows. In this class only validation
     * failures are fed into that holder; timeslot errors reach getApiErrorFlow instead.
     */
    fun getAccountInactiveErrorFlow(): StateFlow<AccountInactiveError> {
        return errorHandler.getAccountInactiveErrors()
    }

    fun getApiErrorEventFlow(): StateFlow<APIError> {
        return errorHandler.getApiErrors()
    }

    fun getThrowableErrorFlow(): StateFlow<Throwable> {
        return errorHandler.getThrowableErrors()
    }

    fun getExtraPassengersRepository(): ExtraPassengersRepository {
        return extraPassengersRepository
    }

    fun getProposalType() = proposalType
    fun getProposalUuid() = proposalUuid
    fun getUnsupportedAppVersionFlow(): StateFlow<UnsupportedAppVersion> {
        return errorHandler.getUnsupportedAppVersionErrors()
    }

    fun getApiErrorFlow(): StateFlow<APIError?> {
        return apiErrorFlow
    }

    /**
     * Registration is needed for onSearchingForDriverActivityOpenedEvent to be delivered. It must
     * stay paired with the unregister in onCleared, or the bus keeps a reference to this instance.
     */
    init {
        getEventBus().register(this)
    }

    /**
     * True only for these two type strings. It is false while proposalType is still null, before
     * any booking has started.
     */
    fun isMultiProviderProposal(): Boolean {
        return proposalType == "multi_providers" || proposalType == "multi_leg_public_transportation"
    }

    /**
     * While validation is in flight the button shows the confirm-proposal text; in every other
     * state, including no state, it shows the set-time text. Both branches produce a String, which
     * is why the cast holds.
     */
    fun getSetTimeButtonText(): String {
        return ifStateOfAnyReturnOrElse(
            listOf(RequestingValidatePrescheduledRideState::class.java),
            { state: State<*> ->
                getConfirmProposalText(state as ProposalState<*>)
            }, ViaRiderApplication.getInstance().getAppContext()
                .getString(R.string.scheduler_set_time_btn_text)
        ) as String
    }

    fun getProposalOptionUseCase(): GetProposalOptionUseCase {
        return proposalOptionUseCase
    }

    // Favorite types: 0 = other, 1 = work, 2 = home
    private fun getSuggestionLabel(suggestion: SerializableSuggestion?): String {
        // A suggestion that is not a favourite, including a null suggestion, yields "N/A". So does
        // a favourite whose type is null or outside 0..2. The label is used only in analytics.
        return if (SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT == suggestion?.suggestionType) {
            when (suggestion?.serializableFavorite?.type) {
                2 -> "Home"
                1 -> "Work"
                0 -> "Other"
                else -> "N/A"
            }
        } else {
            "N/A"
        }
    }

    /**
     * VISIBLE in the three listed states (the mapper always returns VISIBLE), and GONE in every
     * other state.
     */
    fun getProposalVisibility(): Int {
        return ifStateOfAnyReturnOrElse(
            listOf(
                PrescheduleTimeslotsState::class.java,
                RequestingTimeslotsState::class.java,
                RequestingValidatePrescheduledRideState::class.java
            ),
            { state: State<*> ->
                visibleForProposalStates(state as ProposalState<*>)
            }, View.GONE
        ) as Int
    }

    /**
     * Always VISIBLE in PrescheduleTimeslotsState. In RequestingTimeslotsState it depends on the
     * loader mode (see loaderVisibilityForMode), and it is GONE otherwise. The fallback argument
     * is evaluated before the outer call, so the inner check runs on every call.
     */
    fun getTimeslotsLoaderVisibility(): Int {
        return ifStateReturnOrElse(
            PrescheduleTimeslotsState::class.java,
            { state: State<*> ->
                visibleForTimeslots(state as PrescheduleTimeslotsState<*>)
            },
            ifStateOfAnyReturnOrElse(
                listOf(
                    RequestingTimeslotsState::class.java,
                ),
                { state: State<*> ->
                    loaderVisibilityForMode(state as PrescheduleState<*>)
                },
                View.GONE
            )
        ) as Int
    }

    /**
     * Clears the schedule first, so subscribers to RideScheduleClearedEvent already see an empty
     * repository. It then reports the cancellation as not pending for assignment, with the given
     * error.
     */
    private fun resetWithError(apiError: APIError?) {
        RepositoriesContainer.getInstance().rideScheduleRepository.clear()
        getEventBus().post(RideScheduleClearedEvent())
        getEventBus().post(RequestingValidatePrescheduledRideCancelledEvent(false, apiError))
    }

    /**
     * Dispatches the response first, so the state machine can move into the processing state.
     * Analytics runs afterwards and reads whatever state is current at that moment.
     */
    private fun onValidationResponse(response: ValidatePrescheduledRideResponse) {
        dispatchEventWithData(
            ValidatePreschedulesRideResponseEvent::class.java,
            response
        )
        reportSetPuDoAnalytics(response.uuid)
    }

    /**
     * Reads the current state's ProposalStatePayload. When the state is not a ProposalState every
     * field falls back: a null LatLng gives latitude "null", because Kotlin's toString on null
     * returns "null". Service area ids fall back to "-1" and address labels to "N/A". The location
     * type falls back to APPROXIMATE when the tracker has none for the dropoff.
     */
    private fun reportSetPuDoAnalytics(responseUuid: String? = null) {
        val proposalState = state as? ProposalState<*>
        val proposalPayload = proposalState?.payload as? ProposalStatePayload
        val googleLocationType = GoogleLocationTypeTracker.getInstance().getLocationType(
            AddressType.DROPOFF
        ) ?: Geometry.GoogleLocationType.APPROXIMATE
        val originLatLng = proposalPayload?.corePayload?.originLatLng
        val destinationLatLng = proposalPayload?.corePayload?.destinationLatLng
        val isDestinationInServiceArea = destinationServiceAreaUseCase.invoke(
            destinationLatLng?.googleStyleLatLng
        )
        val originProposalAddress = proposalPayload?.corePayload?.originAddress?.proposalAddress
        val originLatitude = originLatLng?.lat.toString()
        val originLongitude = originLatLng?.lng.toString()
        // No containing polygon, or a polygon without an id, gives "-1".
        val serviceAreaId = servicePolygonUseCase.findPolygon(
            originLatLng?.googleStyleLatLng,
            true
        )?.id?.toString() ?: "-1"
        val originAddressType = getSuggestionLabel(proposalPayload?.corePayload?.selectedOriginSuggestion)
        val destinationProposalAddress = proposalPayload?.corePayload?.destinationAddress?.proposalAddress
        val destinationLatitude = destinationLatLng?.lat.toString()
        val destinationLongitude = destinationLatLng?.lng.toString()
        val destinationServiceAreaId = servicePolygonUseCase.findPolygon(
            destinationLatLng?.googleStyleLatLng,
            true
        )?.id?.toString() ?: "-1"
        val destinationAddressType = getSuggestionLabel(proposalPayload?.corePayload?.selectedDestinationSuggestion)
        // The arguments are positional. Destination fields come first, then the literal "true",
        // then the origin fields, so this order must match the PuDoAnalyticsLog constructor.
        val puDoAnalyticsLog = PuDoAnalyticsLog(
            destinationProposalAddress,
            destinationLatitude,
            destinationLongitude,
            destinationServiceAreaId,
            destinationAddressType,
            "true",
            originProposalAddress,
            originLatitude,
            originLongitude,
            serviceAreaId,
            originAddressType
        )
        // These flags are capitalised "True"/"False", unlike the lowercase "true" above. Outside
        // kiosk mode the mode is the literal string "null".
        val isCityFlowData = CityFlowData(
            if (isDestinationInServiceArea) "True" else "False",
            if (proposalPayload?.proposalDeeplink != null) "True" else "False",
            if (FeatureFlags.isKioskMode()) "kiosk" else "null",
            "standard",
            googleLocationType.name
        )

        SetPuDoRequestedPrescheduledRideProposalAnalyticsLog(
            responseUuid,
            puDoAnalyticsLog,
            isCityFlowData,
            analyticsContext.getParametersForAnalyticsLog(SetPuDoRequestedPrescheduledRideProposalAnalyticsLog::class.java)
        ).send()
    }

    /**
     * A null error is ignored. Otherwise the error goes to errorHandler and analytics is sent
     * without a response uuid.
     */
    private fun handleValidateError(error: Throwable?) {
        if (error != null) {
            errorHandler.handleError(error)
            reportSetPuDoAnalytics(null)
        }
    }

    /**
     * Repackages a validation response as a ProposalResponse, so that the shared
     * onProposalResponse path displays it like any other proposal. A null response is treated as a
     * failure and passed on as an empty APIError.
     */
    private fun processValidateResponse(response: ValidatePrescheduledRideResponse?) {
        logger.debug("onValidatePrescheduledRideResponse.onResponse()")
        if (response != null) {
            // A null proposals list produces an empty announcement list. Otherwise each proposal
            // is mapped in order.
            val proposalAnnouncements = mutableListOf<ProposalAnnouncementInfo>().apply {
                response.proposals?.forEach {
                    add(proposalMapper.toProposalAnnouncementInfo(it))
                }
            }.toMutableList()

            // The main proposal is changed in place: its type is forced to "scheduled_rides_v1",
            // its time is shown as a pickup ETA, and its duration text is replaced by the pricing
            // message. When the response has no proposal, proposal stays null.
            val proposal = response.proposal?.apply {
                proposalType = "scheduled_rides_v1"
                rideInfo.apply {
                    timeDisplayType = TimeDisplayType.PICKUP_ETA
                    duration = response.pricingMessage
                }
            }
            // The constructor arguments are positional. The currency code is fixed at US dollars
            // ("USD" for Locale.US) whatever the city, and the fixed 0 and nulls fill slots this
            // response does not provide.
            val model = ProposalResponse(
                response.uuid,
                proposal,
                proposalAnnouncements,
                null,
                response.pricingMessage,
                Currency.getInstance(Locale.US).currencyCode,
                0,
                null,
                null,
                response.unavailableProviders,
                response.requestId,
            ).apply {
                // These three fields are not constructor parameters, so they are copied from the
                // validation response after construction.
                headerText = response.headerText
                costDisclaimer = response.costDisclaimer
                frequencyHeader = response.frequencyHeader
            }
            onProposalResponse(model)
        } else {
            handleValidateError(APIError())
        }
    }

    /**
     * Passing null clears the flow back to its initial value.
     */
    private fun onTimeslotsError(apiError: APIError?) {
        apiErrorFlow.value = apiError
    }

    override fun getIgnoredEvent(fromState: State<*>?): Class<out Event<*>>? {
        return null
    }

    override fun getActivityResultCodes(): List<Int> {
        return listOf(20)
    }

    /**
     * The base class still handles the result, but this method returns false whatever the base
     * call did.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        super.onActivityResult(requestCode, resultCode, data)
        return false
    }

    override fun getTransitionResult(
        fromState: State<*>,
        fromEvent: Class<out Event<*>>
    ): Any? {
        return null
    }

    /**
     * Third-party proposals are reported through the suspending overload inside NonCancellable, so
     * once started the report is not cut off when viewModelScope is cancelled. A null options id
     * is sent as an empty string. Every other proposal type sends a confirmation event with the
     * BOOK_RIDE origin.
     */
    private fun reportAcceptProposalAnalytics(
        proposal: RideProposal,
        prescheduledRecurringRideResponse: PrescheduledRecurringRideResponse
    ) {
        if (proposal.proposalType == "third_party") {
            val proposalOptionsId = prescheduledRecurringRideResponse.proposalOptionsId
            viewModelScope.launch {
                withContext(NonCancellable) {
                    reportAcceptProposalAnalytics(proposalOptionsId.orEmpty(), proposal)
                }
            }
        } else {
            PrescheduleRideConfirmationEvent(
                PrescheduleRideConfirmationOrigin.BOOK_RIDE,
                prescheduledRecurringRideResponse,
            ).send()
        }
    }

    /**
     * Precondition: the current state must be a PrescheduleState with a PrescheduleStatePayload,
     * or the casts below throw. The addresses and coordinates are pushed to the analytics context
     * before the request. Each success dispatches its own response event, so requests for several
     * methods answer independently.
     */
    private fun requestTimeslots(originLatLng: ViaLatLng, destinationLatLng: ViaLatLng, timeslotMethod: String?) {
        val fromAnalyticsContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        fromAnalyticsContext.setPickupDropoffAddresses(
            ((state as PrescheduleState<*>).payload as PrescheduleStatePayload).originAddress.proposalAddress,
            ((state as PrescheduleState<*>).payload as PrescheduleStatePayload).destinationAddress.proposalAddress,
            LatLngUtils.formatLatLng(((state as PrescheduleState<*>).payload as PrescheduleStatePayload).originLatLng),
            LatLngUtils.formatLatLng(((state as PrescheduleState<*>).payload as PrescheduleStatePayload).destinationLatLng),
            LatLngUtils.formatLatLng(((state as PrescheduleState<*>).payload as PrescheduleStatePayload).currentMapLocation)
        )
        fromAnalyticsContext.pushToAnalyticsContext()

        getRepositoriesContainer().prescheduleRepository.requestTimeslots(
            getWhoAmI(),
            getCityId(),
            getClientDetails(),
            originLatLng,
            destinationLatLng,
            timeslotMethod,
            { response ->
                dispatchEventWithData(PrescheduleTimeslotsResponseEvent::class.java, response)
            },
            { apiError -> onTimeslotsError(apiError) }
        )
    }

    /**
     * Coordinates come from the state passed in, not from the current state. Both the success and
     * failure paths mirror requestTimeslots.
     */
    private fun requestTimeslotsMethods(requestingTimeslotsMethodsState: RequestingTimeslotsMethodsState<*>) {
        val payload = requestingTimeslotsMethodsState.payload as PrescheduleStatePayload
        val prescheduleRepository = getRepositoriesContainer().prescheduleRepository
        val whoAmI = getWhoAmI()
        val cityId = getCityId()
        val clientDetails = getClientDetails()
        val originLatLng = payload.originLatLng
        val destinationLatLng = payload.destinationLatLng
        prescheduleRepository.requestTimeslotsMethods(
            whoAmI,
            cityId,
            clientDetails,
            originLatLng,
            destinationLatLng,
            { response ->
                dispatchEventWithData(PrescheduleTimeslotsMethodsResponseEvent::class.java, response)
            },
            { apiError -> onTimeslotsError(apiError) }
        )
    }

    /**
     * With no supported methods, the repository's method list is reset to empty and one request is
     * sent with a null method. Otherwise one request goes out per method: two methods produce two
     * requests and two PrescheduleTimeslotsResponseEvents.
     */
    private fun sendTimeslotsRequests(requestingTimeslotsState: RequestingTimeslotsState<*>) {
        val payload = requestingTimeslotsState.payload as RequestingTimeslotsStatePayload
        val supportedTimeslotsMethods = payload.supportedTimeslotsMethods
        if (ListUtils.isEmpty(supportedTimeslotsMethods)) {
            getRepositoriesContainer().preschedulingTimeslotsRepository
                .setSupportedTimeslotMethods(ArrayList<String>())
            requestTimeslots(payload.originLatLng, payload.destinationLatLng, null)
        } else {
            for (timeslotMethod in supportedTimeslotsMethods) {
                requestTimeslots(payload.originLatLng, payload.destinationLatLng, timeslotMethod)
            }
        }
    }

    /**
     * Fills the analytics context the same way requestTimeslots does, and carries the same
     * precondition on the current state. The request, and the dispatch of
     * ValidatePrescheduledRideRequestSentEvent, run only once withWhoAmI supplies an identity.
     * That event is dispatched right after the request is sent, before any response arrives.
     */
    private fun sendValidatePrescheduledRideRequest(requestingValidatePrescheduledRideState: RequestingValidatePrescheduledRideState<*>) {
        val fromAnalyticsContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        fromAnalyticsContext.setPickupDropoffAddresses(
            ((state as PrescheduleState<*>).payload as PrescheduleStatePayload).originAddress.proposalAddress,
            ((state as PrescheduleState<*>).payload as PrescheduleStatePayload).destinationAddress.proposalAddress,
            LatLngUtils.formatLatLng(((state as PrescheduleState<*>).payload as PrescheduleStatePayload).originLatLng),
            LatLngUtils.formatLatLng(((state as PrescheduleState<*>).payload as PrescheduleStatePayload).destinationLatLng),
            LatLngUtils.formatLatLng(((state as PrescheduleState<*>).payload as PrescheduleStatePayload).currentMapLocation)
        )
        fromAnalyticsContext.pushToAnalyticsContext()
        withWhoAmI { whoAmI ->
            getRepositoriesContainer().proposalsRepository.requestPrescheduleProposal(
                whoAmI,
                getRepositoriesContainer().clientUtil.getClientDetails(),
                getRepositoriesContainer().cityRepository.getCityId(),
                getRepositoriesContainer().concessionPlusOneResponseManager.getSelectedConcessions(),
                getRepositoriesContainer().travelReasonRepository.lastTravelReason,
                requestingValidatePrescheduledRideState,
                ResponseListener<ValidatePrescheduledRideResponse> { response ->
                    onValidationResponse(response)
                },
                { apiError -> handleValidateError(apiError) }
            )
            dispatchEvent(ValidatePrescheduledRideRequestSentEvent::class.java)
        }
    }

    /**
     * Used when the confirmation has a pending approval. Choosing book-return dispatches
     * ClickBookReturnEvent with the whole response. Any other choice dispatches the done event
     * with the confirmation type and resets extra passengers. It opens the next-journeys screen
     * only for RESERVED without pending approval.
     */
    private fun showAcceptErrorDialog(response: PrescheduledRecurringRideResponse) {
        val dialog = PrescheduleConfirmationDialogAction.create(response) { confirmationType ->
            if (PrescheduleConfirmationDialog.ConfirmationType.BOOK_RETURN == confirmationType) {
                dispatchEventWithData(ClickBookReturnEvent::class.java, response)
            } else {
                dispatchEventWithData(ClickPrescheduleConfirmationDoneEvent::class.java, response.confirmationType)
                if (response.confirmationType == PrescheduledConfirmationType.RESERVED &&
                    !response.hasPendingApproval()
                ) {
                    // The extras mark the screen as opened outside a proposal, from "book_ride". A
                    // date extra is added only when the current ride schedule has a start time.
                    val intent = Intent(getApplication<Application>(), MyNextJourneysActivity::class.java)
                    intent.putExtra("via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA", false)
                    intent.putExtra("via.rider.activities.MyNextJourneysActivity.ORIGIN_EXTRA", "book_ride")
                    response.pickupStartTimestamp
                    getRepositoriesContainer().rideScheduleRepository?.rideSchedule?.startTime?.let { startTime ->
                        intent.putExtra(
                            "via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA",
                            startTime.time
                        )
                    }
                    // The activity is not started here. The intent is wrapped and posted as a
                    // "start_activity" view action for the view to launch.
                    val payload = ActivityResultAction(intent, 12)
                    postViewAction(ViewAction("start_activity", payload))
                }
                extraPassengersRepository.reset()
            }
        }
        // The dialog reaches the view under the same "show_api_error_action" key used for error
        // dialogs.
        postViewAction(ViewAction("show_api_error_action", dialog))
    }

    /**
     * Timestamps arrive in seconds and are converted to milliseconds in Long arithmetic, so 90
     * becomes 90000. A missing timestamp stays null.
     */
    private fun showConfirmationDrawer(response: PrescheduledRecurringRideResponse) {
        val title = response.title
        val pickupStartMillis = response.pickupStartTimestamp?.let { it.toLong() * 1000L }
        val pickupEndMillis = response.pickupEndTimestamp?.let { it.toLong() * 1000L }
        // An empty string is used when any link in this chain is null.
        val originAddress = response.prescheduledRecurringSeries
            ?.prescheduledRecurringSeriesDetails
            ?.origin
            ?.geocodedAddress ?: ""
        // The book-return button appears only when its text is non-empty.
        val showBookReturn = !response.bookReturnButtonText.isNullOrEmpty()
        val timeWindow = getTimeWindowSpannableFromPrescheduleResponse(response).toString()
        val bookReturnButtonText = response.bookReturnButtonText
        drawerManager.show(
            PrescheduleConfirmationDrawerScreen(
                title,
                timeWindow,
                pickupStartMillis,
                pickupEndMillis,
                originAddress,
                showBookReturn,
                bookReturnButtonText,
                {
                    // Each drawer action closes the drawer before dispatching, so the next state
                    // does not find the drawer still open.
                    drawerManager.close()
                    dispatchEventWithData(ClickBookReturnEvent::class.java, response)
                },
                {
                    // Unlike the dialog path, this RESERVED check does not look at pending
                    // approval before opening the next-journeys screen.
                    drawerManager.close()
                    extraPassengersRepository.reset()
                    dispatchEventWithData(
                        ClickPrescheduleConfirmationDoneEvent::class.java,
                        response.confirmationType
                    )
                    if (response.confirmationType == PrescheduledConfirmationType.RESERVED) {
                        val intent = Intent(getApplication<Application>(), MyNextJourneysActivity::class.java)
                        intent.putExtra("via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA", false)
                        intent.putExtra("via.rider.activities.MyNextJourneysActivity.ORIGIN_EXTRA", "book_ride")
                        getRepositoriesContainer().rideScheduleRepository?.rideSchedule?.startTime?.let { startTime ->
                            intent.putExtra(
                                "via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA",
                                startTime.time
                            )
                        }
                        val payload = ActivityResultAction(intent, 12)
                        postViewAction(ViewAction("start_activity", payload))
                    }
                }
            )
        )
    }

    /**
     * Precondition: the current state carries a PrescheduleStatePayload with a selected proposal.
     * The buttons dispatch their events straight to the state machine instead of through the
     * dispatchEvent helpers.
     */
    private fun showBusStationDialog() {
        val selectedProposalContainer = ((state as PrescheduleState<*>).payload as PrescheduleStatePayload)
            .selectedProposalContainer
        val publicTransportInfo = selectedProposalContainer.proposal.rideInfo.publicTransportInfo
        val description = selectedProposalContainer.proposal.rideInfo.pickup?.location?.description
        val listener = object : BusStationDialog.Listener {
            override fun onNegativeClick() {
                getStateMachine().dispatch(Event.Builder(ClickPrescheduleBusStationDialogNegativeButtonEvent::class.java))
            }

            override fun onPositiveClick() {
                getStateMachine().dispatch(Event.Builder(ClickPrescheduleBusStationDialogPositiveButtonEvent::class.java))
            }
        }
        val dialog = BusStationDialogData(publicTransportInfo, description, listener)
        postViewAction(ViewAction("show_api_error_action", dialog))
    }

    /**
     * Forwards the selection, possibly null, as the processed-response event.
     */
    override fun onProposalSelected(selectedProposal: ProposalAnnouncementInfo?) {
        dispatchEventWithData(ValidatePrescheduledRideResponseProcessedEvent::class.java, selectedProposal)
    }

    /**
     * Central dispatcher: each newly entered state triggers its one side effect. The zoom-timer
     * check runs first for entered and re-entered states. After that, exactly one branch of the
     * chain below runs, selected by the state's type.
     */
    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        super.onStateChanged(newState, previousState, stateChangeType)
        // Timer precondition: the payload's start flag is set and the state is exactly
        // PrescheduleProposalsListState; subclasses do not match. When the 2000 ms delay ends and
        // the drawer has moved away, the flag is cleared on whatever state is current then.
        if (SpecificStateChangeListener.StateChangeType.STATE_EXITED != stateChangeType) {
            val proposalPayload = newState.statePayload as? PrescheduleStatePayload
            if (proposalPayload != null &&
                proposalPayload.isStartZoomChangeTimer() &&
                ObjectUtils.isExactInstanceOfAny(newState, PrescheduleProposalsListState::class.java)
            ) {
                // After 2 seconds, finish the zoom timer if the proposal drawer is still shown
                ActivityUtil.scheduleOnMainThread(
                    {
                        if (drawerManager.screenFlow.value is ProposalDrawerScreen) {
                            getStateMachine().dispatch(Event.Builder(PrescheduleProposalZoomTimerFinishedEvent::class.java))
                        } else {
                            ((state as PrescheduleState<*>?)?.payload as PrescheduleStatePayload?)
                                ?.setStartZoomChangeTimer(false)
                        }
                    },
                    2000L
                )
            }
        }

        // The schedule is cleared only on entry from outside the preschedule flow, including a
        // null previous state. Moving back within the flow keeps it.
        if (newState is StartPrescheduleFlowState<*>) {
            if (!PrescheduleState::class.java.isInstance(previousState)) {
                getRepositoriesContainer().rideScheduleRepository.clear()
            }
            dispatchEvent(FlowTrackerNextStepEvent::class.java)
        } else if (newState is RequestingTimeslotsMethodsState<*>) {
            // Two phases run here: a city lookup from the origin, then the timeslot-methods
            // request. Any other phase does nothing.
            val payload = newState.statePayload as RequestingTimeslotsMethodsStatePayload
            when (payload.requestPhase) {
                RequestingTimeslotsMethodsStatePayload.RequestPhase.SEND_GET_CITY -> {
                    requestCity(payload.originLatLng, { response ->
                        dispatchEventWithData(GetCityResponseEvent::class.java, response)
                    }, { apiError ->
                        apiErrorFlow.value = apiError
                    }, false)
                }
                RequestingTimeslotsMethodsStatePayload.RequestPhase.SEND_TIMESLOTS_METHODS -> requestTimeslotsMethods(newState)
                else -> {}
            }
        } else if (newState is RequestingTimeslotsState<*>) {
            // Same pattern as above, except the second phase sends the timeslot requests.
            val payload = newState.statePayload as RequestingTimeslotsStatePayload
            when (payload.requestPhase) {
                RequestingTimeslotsStatePayload.RequestPhase.SEND_GET_CITY -> {
                    requestCity(payload.originLatLng, { response ->
                        dispatchEventWithData(GetCityResponseEvent::class.java, response)
                    }, { apiError ->
                        apiErrorFlow.value = apiError
                    }, false)
                }
                RequestingTimeslotsStatePayload.RequestPhase.SEND_TIMESLOTS -> sendTimeslotsRequests(newState)
                else -> {}
            }
        } else if (newState is PrescheduleTimeslotsState<*> && previousState !is PrescheduleTimeslotsState<*>) {
            val payload = newState.statePayload as TimeslotsStatePayload
            if (payload.timeslotsResponses != null) {
                val timeslotsResponses: HashMap<String, PrescheduledTimeslotsResponse>? =
                    payload.timeslotsResponses
                if (timeslotsResponses != null && !timeslotsResponses.isEmpty()) {
                    getRepositoriesContainer().preschedulingTimeslotsRepository.responseMap.putAll(
                        timeslotsResponses
                    )
                }
            }
        } else if (isInState(RequestingValidatePrescheduledRideState::class.java)) {
            sendValidatePrescheduledRideRequest(newState as RequestingValidatePrescheduledRideState<*>)
        } else if (isInState(ProcessingValidatePrescheduleRideResponseState::class.java)) {
            // The result is null if the current state is no longer the processing state, which
            // processValidateResponse then reports as an error.
            val response: ValidatePrescheduledRideResponse? =
                ifStateReturnOrElse(
                    ProcessingValidatePrescheduleRideResponseState::class.java,
                    { castState: State<*> ->
                        extractValidateResponse(
                            castState as ProcessingValidatePrescheduleRideResponseState<*>
                        )
                    },
                    null
                ) as ValidatePrescheduledRideResponse?
            processValidateResponse(response)
        } else if (isInState(
                RequestingAcceptPrescheduleProposalState::class.java
            ) || isInState(RequestingImmediateAcceptPrescheduleProposalState::class.java)
        ) {
            // Only the searching-for-driver screen is opened here. The booking request itself
            // waits until that screen reports, through the event bus, that it has opened.
            val pendingForAssignment = (newState.statePayload as PrescheduleStatePayload).isPendingForAssignment
            postViewAction(
                ViewAction(
                    "start_searching_for_driver_activity",
                    SearchingForDriverData(
                        isMultiStepFlow = pendingForAssignment,
                        isPrescheduledRide = true
                    )
                )
            )
        } else if (newState is PrescheduleConfirmationState<*>) {
            // A third-party proposal always gets the drawer. Otherwise: with no ride schedule, the
            // done event is dispatched at once with no UI; with pending approval, the dialog is
            // shown; in any other case, the drawer. A null booking response does nothing.
            val proposal = (newState.payload as PrescheduleConfirmationStatePayload).selectedProposalContainer.proposal
            val prescheduledRecurringRideResponse =
                (newState.payload as PrescheduleConfirmationStatePayload).prescheduledRecurringRideResponse
            if (prescheduledRecurringRideResponse != null) {
                if (proposal.proposalType == "third_party") {
                    showConfirmationDrawer(prescheduledRecurringRideResponse)
                } else if (!rideScheduleRepository.hasRideSchedule()) {
                    extraPassengersRepository.reset()
                    dispatchEventWithData(
                        ClickPrescheduleConfirmationDoneEvent::class.java,
                        prescheduledRecurringRideResponse.confirmationType
                    )
                } else if (prescheduledRecurringRideResponse.hasPendingApproval()) {
                    showAcceptErrorDialog(prescheduledRecurringRideResponse)
                } else {
                    showConfirmationDrawer(prescheduledRecurringRideResponse)
                }
            }
        } else if (isInState(PrescheduleRideConfirmedState::class.java)) {
            // Opens the next-journeys screen with the same extras as the confirmation paths. It
            // then dispatches done with RESERVED, whatever the booking response said.
            val intent = Intent(getApplication<Application>(), MyNextJourneysActivity::class.java)
            intent.putExtra("via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA", false)
            intent.putExtra("via.rider.activities.MyNextJourneysActivity.ORIGIN_EXTRA", "book_ride")

            getRepositoriesContainer().rideScheduleRepository?.rideSchedule?.startTime?.let { startTime ->
                intent.putExtra(
                    "via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA",
                    startTime.time
                )
            }
            val payload = ActivityResultAction(intent, 12)
            postViewAction(ViewAction("start_activity", payload))
            dispatchEventWithData(
                ClickPrescheduleConfirmationDoneEvent::class.java,
                PrescheduledConfirmationType.RESERVED
            )
        } else if (isInState(PrescheduleBusStationDialogState::class.java)) {
            showBusStationDialog()
        }
    }

    /**
     * Does nothing when the ride is pending for assignment. Otherwise a sticky event is posted, so
     * that subscribers registering later still receive it, and the proposal type and uuid are
     * recorded before the request goes out.
     */
    private fun acceptPrescheduleProposal(pendingForAssignment: Boolean, payload: PrescheduleStatePayload, newState: State<*>) {
        if (!pendingForAssignment) {
            getEventBus().postSticky(PrescheduleBookingRequestedEvent())
            proposalType = payload.selectedProposalContainer.proposal.proposalType
            proposalUuid = payload.selectedProposalContainer.proposal.proposalUUID
            getRepositoriesContainer().proposalsRepository.bookPreScheduledRecurringSeriesRide(
                getWhoAmI(),
                getClientDetails(),
                getRepositoriesContainer().cityRepository.getCityId(),
                newState as RequestingAcceptPrescheduleProposalState<*>,
                { response: PrescheduledRecurringRideResponse ->
                    getEventBus().post(
                        RequestingValidatePrescheduledRideCancelledEvent(
                            response.isPendingForAssignment,
                            if (!response.message.isNullOrEmpty()) APIError(response.message) else null
                        )
                    )
                    // The cancellation event above is posted on every successful response. Only a
                    // response that is not pending for assignment moves the state machine forward
                    // and sends accept analytics.
                    if (!response.isPendingForAssignment) {
                        dispatchEventWithData(
                            AcceptPrescheduleProposalResponseEvent::class.java,
                            response
                        )
                        reportAcceptProposalAnalytics(
                            payload.selectedProposalContainer.proposal,
                            response
                        )
                    }
                },
                { apiError -> resetWithError(apiError) },
                object : OnBookingStarted {
                    override fun onBookingStarted(isASAPRide: Boolean) {
                        rideProposalRepository.setIsASAPRide(isASAPRide)
                    }
                }
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchingForDriverActivityOpenedEvent(event: SearchingForDriverActivityOpenedEvent) {
        // Nothing happens when there is no state or the state is a RequestingAcceptProposalState.
        // Only RequestingAcceptPrescheduleProposalState books. Any other state resets with a
        // server error and logs the state's class name.
        val currentState = state as PrescheduleState<*>?
        if (currentState != null && currentState !is RequestingAcceptProposalState<*>) {
            if (currentState is RequestingAcceptPrescheduleProposalState<*>) {
                val payload: PrescheduleStatePayload = (state as RequestingAcceptPrescheduleProposalState<*>).payload
                acceptPrescheduleProposal(payload.isPendingForAssignment, payload, state)
            } else {
                resetWithError(
                    APIError(getApplication<Application>().resources.getString(via.rider.infra.R.string.error_server))
                )
                ExceptionHandlerWrapper.getInstance().logException(
                    Throwable(
                        "Invalid state - Expected state: RequestingAcceptPrescheduleProposalState; Actual state: " +
                            state.javaClass.simpleName + ";"
                    )
                )
            }
        }
    }

    override fun onCleared() {
        // Unregisters first, so no bus event reaches this instance once it is being cleared.
        getEventBus().unregister(this)
        super.onCleared()
    }

    fun setProposalModel(proposalModel: ProposalGroups?) {
        this.proposalModel = proposalModel
    }

    fun onTimeslotsButtonClick(view: View?) {
        // Once the flow tracker is past step 0 the button just advances it. At index 0 it
        // dispatches SetTimeSlotsButtonClickEvent instead.
        if (BookingFlowTracker.getInstance().getCurrentStepIndex() > 0) {
            dispatchEvent(FlowTrackerNextStepEvent::class.java)
        } else {
            dispatchEvent(SetTimeSlotsButtonClickEvent::class.java)
        }
    }

    fun onNextStepClick(view: View?) {
        // The keyboard is hidden before the flow moves on, so it does not stay over the next step.
        KeyboardUtils.hideKeyboard(view?.context, view)
        dispatchEvent(FlowTrackerNextStepEvent::class.java)
    }

    companion object {
        private val logger: ViaLogger = ViaLogger.getLogger(PrescheduleViewModel::class.java)

        /**
         * The state argument is not read, so the same string is returned for every state.
         */
        private fun getConfirmProposalText(state: ProposalState<*>): String {
            return ViaRiderApplication.getInstance().getAppContext()
                .getString(R.string.confirm_proposal)
        }

        private fun visibleForProposalStates(state: ProposalState<*>): Int {
            return View.VISIBLE
        }

        private fun visibleForTimeslots(state: PrescheduleTimeslotsState<*>): Int {
            return View.VISIBLE
        }

        /**
         * VISIBLE only for the SCHEDULE_SKELETON and LOADER_SKELETON modes. Any other mode,
         * including null, gives GONE.
         */
        private fun loaderVisibilityForMode(state: PrescheduleState<*>): Int {
            return if (BookingFlowStepsLoaderMode.SCHEDULE_SKELETON
                != (state.statePayload as PrescheduleStatePayload).bookingFlowStepsLoaderMode &&
                BookingFlowStepsLoaderMode.LOADER_SKELETON
                != (state.statePayload as PrescheduleStatePayload).bookingFlowStepsLoaderMode
            ) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        /**
         * Returns the response stored in the processing state's payload, which may be null.
         */
        private fun extractValidateResponse(castState: ProcessingValidatePrescheduleRideResponseState<*>): ValidatePrescheduledRideResponse? {
            return (castState.payload as ProcessingValidatePrescheduleRideResponseStatePayload).validatePrescheduledRideResponse
        }
    }
}
