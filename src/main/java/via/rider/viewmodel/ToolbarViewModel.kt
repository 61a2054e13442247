/*
 * Drives the toolbar of the rider trip screen: it turns the trip state machine's current state,
 * the heartbeat manager's ride status, feature flags and the account data flow into visibility
 * values, icons and talkback text that the view reads. Clicks become state machine events, and
 * onStateChanged reacts to the resulting states. A WAV confirmation state opens a dialog. A WAV
 * requesting state runs toggleWav, which updates the profile, fetches the account again and then
 * refreshes feature toggles. A CHANGE_PROFILES payment payload either sends a persona change or
 * records success in personaChangeSucceeded, which consumePersonaChangeFlag reads once. The event
 * bus registration made in init is released in onCleared.
 */
package via.rider.viewmodel

import android.app.Application
import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.annotation.DrawableRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import via.rider.ViaRiderApplication
import via.rider.account.data_manager.AccountManager
import via.rider.activities.listeners.ProfileUpdateListener
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.dialog.dialogs.DialogBuilder
import via.rider.eventbus.event.InboxCountChangeEvent
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.proposal.di.ProposalDependencies
import via.rider.features.timeslots.state.PrescheduleTimeslotState
import via.rider.frontend.RiderFrontendConsts
import via.rider.frontend.entity.rider.WavInfo
import via.rider.frontend.error.AuthError
import via.rider.frontend.request.FeatureTogglesRequest
import via.rider.frontend.response.ChoosePersonaResponse
import via.rider.frontend.response.GetAccountResponse
import via.rider.frontend.response.UpdateProfileResponse
import via.rider.infra.entity.announcement.AnnouncementButton
import via.rider.infra.entity.announcement.AnnouncementButtonAction
import via.rider.infra.frontend.error.APIError
import via.rider.infra.logging.ViaLogger
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.infra.utils.ObjectUtils
import via.rider.interfaces.IPayloadWithPaymentView
import via.rider.managers.FeatureFlags
import via.rider.managers.HeartBeatManagerKT
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.ProfilesRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.StateMachineUtils
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.AuthErrorEvent
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.proposal.ClickCancelPrescheduleProposalButtonEvent
import via.rider.statemachine.events.toolbar.ChangePersonaErrorEvent
import via.rider.statemachine.events.toolbar.ChangePersonaRequestSent
import via.rider.statemachine.events.toolbar.ClickNegativeWavConfirmationEvent
import via.rider.statemachine.events.toolbar.ClickPositiveWavConfirmationEvent
import via.rider.statemachine.events.toolbar.ClickToolbarWavButtonEvent
import via.rider.statemachine.events.toolbar.PaymentMethodClickedEvent
import via.rider.statemachine.events.toolbar.PersonaChangeResponseEvent
import via.rider.statemachine.events.toolbar.ProfileSwitcherClickedEvent
import via.rider.statemachine.events.toolbar.WavToggleUpdateErrorEvent
import via.rider.statemachine.events.toolbar.WavToggleUpdateResponseEvent
import via.rider.statemachine.payload.PaymentViewPayload
import via.rider.statemachine.states.AuthErrorState
import via.rider.statemachine.states.BaseRiderTripState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.RequestingManualSelectionDestinationPolygonState
import via.rider.statemachine.states.idle.RequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.RequestingWavToggleInDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInOriginState
import via.rider.statemachine.states.idle.RequestingWavToggleInSetOnMapDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInSetOnMapOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionDestinationState
import via.rider.statemachine.states.idle.ShowManualSelectionOriginState
import via.rider.statemachine.states.idle.WavToggleConfirmationDialogState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.rider.statemachine.states.proposal.preschedule.RequestingAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingProposalState
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState
import via.rider.util.AnnouncementUtil
import via.rider.util.ClientUtil
import via.rider.util.ContextUtils
import via.rider.util.ProfileUtils
import via.smvvm.ViewAction
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener

class ToolbarViewModel(
    application: Application,
) : ViaRiderStateMachineViewModel<BaseRiderTripState<*>>(application) {
    companion object {
        /**
         * One logger is shared by every instance; it records auth errors and WAV toggle outcomes.
         */
        private val logger: ViaLogger = ViaLogger.getLogger(ToolbarViewModel::class.java)
    }

    /**
     * Set to true only when a CHANGE_PROFILES payload reports SUCCESS, and set back to false only
     * by consumePersonaChangeFlag, so each success is reported at most once.
     */
    private var personaChangeSucceeded = false
    private var accountDataManager: AccountManager = AccountManager.get()

    /**
     * Although this is lazy, the heartBeatAndStateFlow initializer below calls getHeartBeatFlow()
     * while the object is being built, so the instance is resolved during construction anyway.
     */
    private val heartBeatManager: HeartBeatManagerKT by lazy { HeartBeatManagerKT.getInstance() }
    private val featureToggleRepository: LocalFeatureToggleRepository =
        RepositoriesContainer.getInstance().featureToggleRepository
    private val tripStateMachine: TripStateMachine = TripStateMachine.getInstance()
    /**
     * combine emits only after both sources have emitted once, then emits again on each new value
     * from either. distinctUntilChanged drops a pair equal to the previous one.
     */
    private val heartBeatAndStateFlow =
        combine(
            heartBeatManager.getHeartBeatFlow(),
            tripStateMachine.getStateFlow(),
            ::Pair,
        ).distinctUntilChanged()
    /**
     * The mapping ignores the pair's values and recomputes the result from getState() and the
     * heartbeat manager. The second distinctUntilChanged passes on only real flips. For example,
     * two heartbeats while idle in a ProposalState both give GONE, and only the first reaches
     * collectors.
     */
    private val toolbarVisibilityFlow: Flow<Int> =
        heartBeatAndStateFlow.map { (latestBeatResp, curState) ->
            computeMenuVisibility()
        }.distinctUntilChanged()
    /**
     * asLiveData collects the flow only while the LiveData has active observers;
     * observeMenuButtonVisibility collects the same flow on its own.
     */
    private val toolbarVisibility: LiveData<Int> = toolbarVisibilityFlow.asLiveData()
    private val extraPassengersRepository: ExtraPassengersRepository =
        ExtraPassengersModule.provideRepository(application)

    /**
     * Runs after the properties declared above it are set, so toolbarVisibilityFlow already exists
     * when observeMenuButtonVisibility collects it. The properties declared below this block are
     * not set yet at this point.
     */
    init {
        // Registration lets onInboxCountChange receive events; onCleared undoes it.
        getEventBus().register(this)
        observeGetAccountResponse()
        observeMenuButtonVisibility()
    }

    /**
     * Only the account response decides the result: VISIBLE once account data exists and GONE
     * while it is null. The state and heartbeat flows only make the result be evaluated again.
     * Nothing is emitted until all three flows have emitted once, and repeated equal values are
     * not filtered out.
     */
    private val paymentViewVisibilityFlow: Flow<Int> =
        combine(
            tripStateMachine.getStateFlow(),
            heartBeatManager.getHeartBeatFlow(),
            accountDataManager.getData(),
            ::Triple,
        ).map { (_, _, accountResponse) ->
            if (accountResponse != null) View.VISIBLE else View.GONE
        }
    private val paymentViewVisibility: LiveData<Int> = paymentViewVisibilityFlow.asLiveData()

    /**
     * Either count being positive is enough. For example, 0 prescheduled rides and 2 inbox
     * messages gives VISIBLE. onInboxCountChange calls notifyChange so this is read again.
     */
    fun getMenuBadgeVisibility(): Int =
        if (RepositoriesContainer.getInstance().menuBadgeRepository.prescheduledRidesCount > 0 ||
            RepositoriesContainer.getInstance().menuBadgeRepository.inboxMessagesCount > 0
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }

    /**
     * The lambda's 0 is the value of View.VISIBLE, so this returns either VISIBLE from the lambda
     * or the GONE passed as the fallback. The first list holds ProposalState and the second holds
     * the two accept-requesting preschedule states.
     */
    fun getPrescheduleVisibility(): Int =
        ifStateOfAnyAndIsNotReturnOrElse(
            listOf(ProposalState::class.java),
            listOf(
                RequestingImmediateAcceptPrescheduleProposalState::class.java,
                RequestingAcceptPrescheduleProposalState::class.java,
            ),
            { 0 },
            View.GONE,
        )

    fun getToolbarVisibility(): LiveData<Int> = toolbarVisibility

    /**
     * Each fallback argument is the result of the next helper call, and Kotlin evaluates arguments
     * before the call. So all three checks run on every call, and the outermost match wins. The
     * order is SetOnMapInterface, then the four manual-selection states, then the timetable
     * interface. Any match gives 0, which is VISIBLE; no match gives GONE.
     */
    fun getInterfaceVisibility(): Int =
        ifInterfaceReturnOrElse(
            SetOnMapInterface::class.java,
            { 0 },
            ifStateOfAnyReturnOrElse(
                listOf(
                    ShowManualSelectionOriginState::class.java,
                    ShowManualSelectionDestinationState::class.java,
                    RequestingManualSelectionOriginPolygonState::class.java,
                    RequestingManualSelectionDestinationPolygonState::class.java,
                ),
                { 0 },
                ifInterfaceReturnOrElse(
                    IdlePublicTransportationTimetableInterface::class.java,
                    { 0 },
                    View.GONE,
                ),
            ),
        )

    /**
     * Depends only on the kiosk mode flag, not on trip state.
     */
    fun getPublicTransportVisibility(): Int {
        if (FeatureFlags.KioskMode.isEnabled) {
            return View.VISIBLE
        }
        return View.GONE
    }

    /**
     * Needs a non-null current state, because getState() is forced with !!. The result is true
     * only when the payload implements IPayloadWithPaymentView, carries a paymentViewPayload, and
     * that payload's status is SENT.
     */
    fun isPersonaChangeSent(): Boolean =
        if (getState()!!.payload is IPayloadWithPaymentView) {
            val paymentViewPayload = (getState()!!.payload as IPayloadWithPaymentView).paymentViewPayload
            paymentViewPayload != null &&
                PaymentViewPayload.PersonaChangeStatus.SENT == paymentViewPayload.personaChangeStatus
        } else {
            false
        }

    fun getPaymentViewVisibility(): LiveData<Int> = paymentViewVisibility

    /**
     * Returns an empty string until account data with WAV info exists. Otherwise it returns the
     * "turn off" text when WAV is on and the "turn on" text when it is off, with wavTitle
     * formatted into either.
     */
    fun getWavContentDescription(): String {
        val wavInfo = getWavInfo()
        return if (wavInfo != null) {
            ViaRiderApplication.getInstance().lokaliseResources.getString(
                if (wavInfo.isWav) R.string.talkback_turn_off_wav else R.string.talkback_turn_on_wav,
                wavInfo.wavTitle,
            )
        } else {
            ""
        }
    }

    /**
     * Shows the button only in IdleState, only when WAV info exists, and only when the app
     * configuration allows the map toggle. false is the fallback handed to
     * ObjectUtils.resolveOrElse, and the !! on its result needs that call to return non-null.
     */
    fun getWavButtonVisibility(): Int =
        if (ifStateReturnOrElse(
                IdleState::class.java,
                { state ->
                    getWavInfo() != null &&
                        ObjectUtils.resolveOrElse(
                            {
                                repositories
                                    .riderConfigurationRepository.appConfigurationMap!!
                                    .shouldDisplayWavToggleInMap()
                            },
                            false,
                        )!!
                },
                false,
            )
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }

    /**
     * Missing account data and WAV off both give the disabled icon.
     */
    @DrawableRes
    fun getWavToggleIcon(): Int {
        val wavInfo = getWavInfo()
        return if (wavInfo != null && wavInfo.isWav) {
            R.drawable.ic_wav_toggle_enabled
        } else {
            R.drawable.ic_wav_toggle_disabled
        }
    }

    /**
     * True while any of the four WAV requesting states is current; these are the same states that
     * make onStateChanged call toggleWav.
     */
    fun isWavToggleRequesting(): Boolean =
        ifStateOfAnyReturnOrElse(
            listOf(
                RequestingWavToggleInOriginState::class.java,
                RequestingWavToggleInDestinationState::class.java,
                RequestingWavToggleInSetOnMapOriginState::class.java,
                RequestingWavToggleInSetOnMapDestinationState::class.java,
            ),
            {
                true
            },
            false,
        )

    /**
     * handleActivityResult matches these same two codes.
     */
    override fun getRequestCodes(): List<Int> = listOf(3124, 12)

    fun getMenuButtonVisibility(): Int =
        if (FeatureFlags.MenuButton.isEnabled &&
            !StateMachineUtils.isInAnyState(
                TripStateMachine.getInstance(),
                SetOnMapOriginState::class.java,
                SetOnMapDestinationState::class.java,
                PrescheduleState::class.java,
                RequestingProposalState::class.java,
                RequestingValidatePrescheduledRideState::class.java,
                ProposalsListState::class.java,
                PrescheduleProposalsListState::class.java,
                RequestingAcceptPrescheduleProposalState::class.java,
            ) &&
            !heartBeatManager.isInRide() &&
            !heartBeatManager.isWaitingForRide()
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }

    /**
     * Both listed codes only call notifyChange so bound getters are read again, such as payment
     * visibility after a payment screen returns. Every path returns false, including unknown
     * codes.
     */
    override fun handleActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        when (requestCode) {
            3124 -> {
                notifyChange()
                return false
            }
            12 -> {
                notifyChange()
                return false
            }
        }
        return false
    }

    /**
     * The extra passengers flows are set first, whichever back path follows. After that, an
     * activity with enabled back callbacks takes the press; otherwise the current state decides.
     */
    fun onBackButtonClicked(view: View) {
        if (featureToggleRepository.isAddExtraPassengerStepAllowed) {
            extraPassengersRepository.backPressedFlow().value = true
            extraPassengersRepository.closeRequestedFlow().value = true
        }
        val componentActivity = ContextUtils.findComponentActivity(view)
        val onBackPressedDispatcher = componentActivity?.onBackPressedDispatcher

        // The == true comparison treats a missing dispatcher the same as one with no enabled
        // callbacks.
        if (componentActivity != null && onBackPressedDispatcher?.hasEnabledCallbacks() == true) {
            componentActivity.onBackPressed()
        } else {
            // Proposal-flow states go back through the proposal navigator, which needs the
            // activity. If no activity is found from the view, nothing happens.
            if (ObjectUtils.isInstanceOfAny(
                    getState(),
                    PrescheduleTimeslotState::class.java,
                    PrescheduleProposalsListState::class.java,
                    ProposalsListState::class.java,
                    RequestingProposalState::class.java,
                    RequestingValidatePrescheduledRideState::class.java,
                )
            ) {
                componentActivity?.let {
                    ProposalDependencies.getInstance(it).getProposalNavigator().navigateBack()
                }
            } else if (getState() is PrescheduleState) {
                tripStateMachine.dispatch(ClickCancelPrescheduleProposalButtonEvent::class.java)
            }
        }
    }

    fun onActivityBackClicked(view: View) {
        sendEvent(ClickActivityBackButtonEvent::class.java)
    }

    fun onDrawerToggleClicked(view: View) {
        // The drawer itself is toggled by whatever observes this view action; the view model only
        // names the action.
        sendViewAction(ViewAction("activity_toggle_drawer_action"))
    }

    /**
     * The waiting check comes first, so if both checks were true the result would be WaitForRide.
     * Each call also dispatches PaymentMethodClickedEvent, so calling this twice sends the event
     * twice.
     */
    fun getPaymentAccessScreen(): AccessFromScreenEnum {
        val screen =
            when {
                heartBeatManager.isWaitingForRide() -> AccessFromScreenEnum.WaitForRide
                heartBeatManager.isInRide() -> AccessFromScreenEnum.InRide
                else -> AccessFromScreenEnum.SetPickup
            }
        dispatcher().dispatch(Event.Builder(PaymentMethodClickedEvent::class.java))
        return screen
    }

    /**
     * Only dispatches the event. The persona flow comes back later through a payment view payload
     * in onStateChanged.
     */
    fun onProfileSwitcherClicked() {
        dispatcher().dispatch(Event.Builder(ProfileSwitcherClickedEvent::class.java))
    }

    fun onWavButtonClicked(view: View) {
        sendEvent(ClickToolbarWavButtonEvent::class.java)
    }

    /**
     * Read-and-clear. After a SUCCESS, the first call returns true and resets the flag, and the
     * next call returns false until another SUCCESS arrives.
     */
    fun consumePersonaChangeFlag(): Boolean {
        val result = personaChangeSucceeded
        if (result) {
            personaChangeSucceeded = false
        }
        return result
    }

    fun isProposalState(): Boolean = getState() is ProposalState<*>

    override fun onCleared() {
        super.onCleared()
        getEventBus().unregister(this)
    }

    /**
     * Int.MIN_VALUE gives this subscriber the lowest priority for the event, and ThreadMode.MAIN
     * delivers it on the main thread. It only refreshes the bindings, and getMenuBadgeVisibility
     * reads the counts from the repository.
     */
    @Subscribe(priority = Int.MIN_VALUE, threadMode = ThreadMode.MAIN)
    fun onInboxCountChange(countEvent: InboxCountChangeEvent) {
        notifyChange()
    }

    /**
     * The chained branches act on the current state, and at most one of them runs. The payment
     * block after them reads newState's payload and runs after any branch except the auth error
     * one.
     */
    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType,
    ) {
        super.onStateChanged(newState, previousState, stateChangeType)

        // Returning here also skips the payment payload block below.
        if (hasState(AuthErrorState::class.java)) {
            val state = getState() as AuthErrorState
            logger.info("We got an Auth Error. Let TripGlobalViewModel handle it")
            return
        } else if (hasState(WavToggleConfirmationDialogState::class.java)) {
            val wavConfirmationText =
                ViaRiderApplication
                    .getInstance()
                    .lokaliseResources
                    .getString(R.string.wav_toggle_confirmation_text)
            // The dialog is cancelable and sets no cancel listener, so dismissing it sends neither
            // WAV confirmation event. Only the OK and Cancel buttons move the state machine on.
            sendViewAction(
                ViewAction(
                    "show_api_error_action",
                    DialogBuilder
                        .builder()
                        .setCancelable(true)
                        .setMessage(wavConfirmationText)
                        .setPositiveButton(ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.ok))
                        .setPositiveClickListener { _, _ ->
                            sendEvent(ClickPositiveWavConfirmationEvent::class.java)
                        }.setNegativeButton(ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.cancel))
                        .setNegativeClickListener { _, _ ->
                            sendEvent(ClickNegativeWavConfirmationEvent::class.java)
                        }.build(),
                ),
            )
        } else if (hasState(RequestingWavToggleInOriginState::class.java) ||
            hasState(RequestingWavToggleInDestinationState::class.java) ||
            hasState(RequestingWavToggleInSetOnMapOriginState::class.java) ||
            hasState(RequestingWavToggleInSetOnMapDestinationState::class.java)
        ) {
            // Runs each time a state change lands on one of the four requesting states, including
            // the set-on-map variants.
            toggleWav()
        }

        if (newState.payload is IPayloadWithPaymentView) {
            val paymentPayload =
                (newState.payload as IPayloadWithPaymentView)
                    .paymentViewPayload

            paymentPayload?.let {
                // Only OPEN_PAYMENT and CHANGE_PROFILES do anything. OPEN_PAYMENT passes the
                // payload's access screen along with the view action, and every other action is
                // ignored.
                when (paymentPayload.paymentViewAction) {
                    PaymentViewPayload.PaymentViewAction.OPEN_PAYMENT -> {
                        sendViewAction(
                            ViewAction(
                                "activity_open_payment_methods",
                                paymentPayload.accessFromScreenEnum,
                            ),
                        )
                    }

                    PaymentViewPayload.PaymentViewAction.CHANGE_PROFILES -> {
                        handlePersonaChangeStatus(
                            paymentPayload.accessFromScreenEnum,
                            paymentPayload.personaChangeStatus,
                        )
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Only PENDING starts a request, and only SUCCESS sets the flag. Any other status, SENT
     * included, does nothing here.
     */
    private fun handlePersonaChangeStatus(
        accessFromScreen: AccessFromScreenEnum,
        personaChangeStatus: PaymentViewPayload.PersonaChangeStatus,
    ) {
        when (personaChangeStatus) {
            PaymentViewPayload.PersonaChangeStatus.PENDING -> {
                changePersona(accessFromScreen)
            }
            PaymentViewPayload.PersonaChangeStatus.SUCCESS -> {
                personaChangeSucceeded = true
            }
            else -> {
            }
        }
    }

    /**
     * ChangePersonaRequestSent is dispatched right after withPersonaRequest is called, without
     * waiting for the server. The response and error callbacks later dispatch
     * PersonaChangeResponseEvent or route the error through handlePersonaError.
     */
    private fun changePersona(accessFromScreenEnum: AccessFromScreenEnum) {
        withPersonaRequest { whoAmI ->
            ProfilesRepository().changePersona(
                whoAmI,
                repositories.cityRepository.getCityId(),
                ClientUtil(getApplication()).details,
                ProfileUtils.getCurrentPersona(),
                ProfileUtils.getChosenPersona(),
                accessFromScreenEnum,
                { choosePersonaResponse -> handlePersonaResponse(choosePersonaResponse) },
                { apiError -> handlePersonaError(apiError) },
            )
        }
        dispatcher().dispatch(Event.Builder(ChangePersonaRequestSent::class.java))
    }

    /**
     * GONE needs both ride checks to be false and one of the listed state or interface matches.
     * For example, a ProposalState while the rider is in a ride gives VISIBLE, because the ride
     * check fails first. isInstance returns false for a null state, so a null state gives VISIBLE.
     */
    private fun computeMenuVisibility() =
        if (!heartBeatManager.isWaitingForRide() &&
            !heartBeatManager.isInRide() &&
            (
                ProposalState::class.java.isInstance(getState()) ||
                    IdlePublicTransportationTimetableInterface::class.java.isInstance(getState()) ||
                    SetOnMapInterface::class.java.isInstance(getState()) ||
                    ShowManualSelectionOriginState::class.java.isInstance(getState()) ||
                    ShowManualSelectionDestinationState::class.java.isInstance(getState()) ||
                    RequestingManualSelectionOriginPolygonState::class.java.isInstance(getState()) ||
                    RequestingManualSelectionDestinationPolygonState::class.java.isInstance(getState())
            )
        ) {
            View.GONE
        } else {
            View.VISIBLE
        }

    /**
     * Every emission of account data calls notifyChange, including the first one. The getters that
     * read account data, such as the WAV icon and WAV text, are then read again.
     */
    private fun observeGetAccountResponse() {
        viewModelScope.launch(Dispatchers.IO) {
            AccountManager.get().getData().collect {
                notifyChange()
            }
        }
    }

    /**
     * Uses viewModelScope's default main dispatcher. Each distinct visibility value calls
     * notifyChange, whether or not the LiveData has observers.
     */
    private fun observeMenuButtonVisibility() {
        viewModelScope.launch {
            toolbarVisibilityFlow.collect { value ->
                notifyChange()
            }
        }
    }

    /**
     * Reached only after a successful profile update and a successful account fetch. On success,
     * the toggles are saved before WavToggleUpdateResponseEvent is sent, so anything reacting to
     * that event reads the new toggles. Then a dialog shows the profile update message. On
     * failure, an AuthError becomes AuthErrorEvent, and any other error becomes a
     * WavToggleUpdateErrorEvent with no payload.
     */
    private fun requestFeatureToggles(
        accountResponse: GetAccountResponse,
        updateProfileResponse: UpdateProfileResponse,
    ) {
        FeatureTogglesRequest(
            context,
            getAuth(),
            getSession(),
            RiderFrontendConsts.SUPPORTED_PAYMENT_METHODS,
            { featureTogglesResponse ->
                val featureToggleRepository: LocalFeatureToggleRepository =
                    repositories.featureToggleRepository
                // The !! needs the toggles response to be non-null when this callback runs.
                featureToggleRepository.save(featureTogglesResponse!!)
                sendEventWithPayload(WavToggleUpdateResponseEvent::class.java, accountResponse)
                sendViewAction(
                    ViewAction(
                        "show_api_error_action",
                        DialogBuilder
                            .builder()
                            .setCancelable(true)
                            .setMessage(updateProfileResponse.message)
                            .setPositiveButton(ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.ok))
                            .build(),
                    ),
                )
            },
            { e ->
                if (e is AuthError) {
                    sendEventWithPayload(AuthErrorEvent::class.java, e)
                } else {
                    sendEvent(WavToggleUpdateErrorEvent::class.java)
                }
            },
        ).setFailureInvestigation(RequestFailureInvestigation(ToolbarViewModel::class.java, "requestFeatureToggles"))
            .send()
    }

    /**
     * Null until account data has loaded, or when the response has no WAV info.
     */
    private fun getWavInfo(): WavInfo? = accountDataManager.getData().value?.getWavInfo()

    /**
     * An AuthError goes out through sendEventWithPayload. Any other error is dispatched as
     * ChangePersonaErrorEvent with the error as its payload.
     */
    private fun handlePersonaError(error: APIError) {
        if (error is AuthError) {
            sendEventWithPayload(AuthErrorEvent::class.java, error)
        } else {
            dispatcher().dispatch(Event.Builder(ChangePersonaErrorEvent::class.java).setPayload(error))
        }
    }

    private fun handlePersonaResponse(response: ChoosePersonaResponse) {
        dispatcher().dispatch(Event.Builder(PersonaChangeResponseEvent::class.java).setPayload(response))
    }

    /**
     * Flips wavRequired on the profile object read from the account data before the request is
     * sent. For example, isWav true sets it to false. The !! needs WAV info whenever a profile
     * exists. The update call is made whether or not a profile was found.
     */
    private fun toggleWav() {
        val riderProfile = accountDataManager.getData().value?.riderAccount?.riderProfile
        if (riderProfile != null) {
            riderProfile.setWavRequired(!getWavInfo()!!.isWav)
        }

        ProfileUtils.updateProfile(
            context,
            getAuth(),
            getSession(),
            riderProfile,
            object : ProfileUpdateListener {
                // The work moves to the main dispatcher inside viewModelScope, so it runs only
                // while the view model is alive. The suspend onToggleWavSuccess then fetches the
                // account.
                override fun onSuccess(updateProfileResponse: UpdateProfileResponse) {
                    logger.debug("WAVToggle: state changed")
                    viewModelScope
                        .launch(Dispatchers.Main) {
                            onToggleWavSuccess(updateProfileResponse)
                        }
                }

                override fun onError(error: APIError) {
                    logger.error("WAVToggle: can't change state", error)
                    // The shared profile goes back to the saved value that the server kept.
                    getWavInfo()?.let { riderProfile?.setWavRequired(it.isWav) }
                    // Checked in order: auth errors first, then a valid announcement, then
                    // frontend error text, and finally a bare error event. Only the auth branch
                    // and the last branch send their event at once; the two dialog branches wait
                    // for the button.
                    if (error is AuthError) {
                        sendEventWithPayload(AuthErrorEvent::class.java, error)
                    } else if (AnnouncementUtil.isValid(error.announcement)) {
                        // The label starts as the localized OK. The loop keeps the last DISMISS
                        // button it finds. For example, buttons [DISMISS "Close", OTHER, DISMISS
                        // "Got it"] give "Got it".
                        var label = ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.ok)
                        if (error.announcement.buttons != null && error.announcement.buttons.isNotEmpty()) {
                            for (button: AnnouncementButton in error.announcement.buttons) {
                                if (AnnouncementButtonAction.DISMISS == button.action) {
                                    label = button.label
                                }
                            }
                        }
                        // WavToggleUpdateErrorEvent is sent only from the button's click listener.
                        // Cancelling the dialog sends no event.
                        sendViewAction(
                            ViewAction(
                                "show_api_error_action",
                                DialogBuilder
                                    .builder()
                                    .setCancelable(true)
                                    .setMessage(error.announcement.body)
                                    .setPositiveButton(label)
                                    .setPositiveClickListener { _, _ ->
                                        sendEventWithPayload(WavToggleUpdateErrorEvent::class.java, error)
                                    }.build(),
                            ),
                        )
                    } else if (!TextUtils.isEmpty(error.frontendError)) {
                        // Shows the frontend error text with an OK button. As in the announcement
                        // branch, the error event waits for the button click.
                        sendViewAction(
                            ViewAction(
                                "show_api_error_action",
                                DialogBuilder
                                    .builder()
                                    .setCancelable(true)
                                    .setMessage(error.frontendError)
                                    .setPositiveButton(ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.ok))
                                    .setPositiveClickListener { _, _ ->
                                        sendEventWithPayload(WavToggleUpdateErrorEvent::class.java, error)
                                    }.build(),
                            ),
                        )
                    } else {
                        // Nothing is shown in this case; the error event is sent straight away.
                        sendEventWithPayload(WavToggleUpdateErrorEvent::class.java, error)
                    }
                }

                // The account is fetched again first, so the toggle shows the saved choice; then the
                // feature toggles are refreshed. A failed fetch ends the chain here.
                private suspend fun onToggleWavSuccess(updateProfileResponse: UpdateProfileResponse) {
                    accountDataManager.fetchAccount(onSuccess = { accountResponse ->
                        requestFeatureToggles(accountResponse.response, updateProfileResponse)
                    })
                }
            },
        )
    }
}
