package via.rider.statemachine.eventhandlers

import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.statemachine.analytics.events.proposal.ProposalAnalyticsLog
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.activity.KeyboardVisibilityChangeEvent
import via.rider.statemachine.events.idle.AddDestinationToFavoriteAddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.AddOriginToFavoriteAddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.AddedFavoriteFinishedEvent
import via.rider.statemachine.events.idle.AddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.CameraInZoneChangedEvent
import via.rider.statemachine.events.idle.ClickAddDestinationSuggestionToFavoriteEvent
import via.rider.statemachine.events.idle.ClickAddOriginSuggestionToFavoriteEvent
import via.rider.statemachine.events.idle.ClickClearDestinationAddressInputEvent
import via.rider.statemachine.events.idle.ClickClearOriginAddressInputEvent
import via.rider.statemachine.events.idle.ClickDestinationAddressBubbleViewEvent
import via.rider.statemachine.events.idle.ClickDestinationAddressViewEvent
import via.rider.statemachine.events.idle.ClickDestinationOutOfZoneButtonEvent
import via.rider.statemachine.events.idle.ClickDestinationSuggestionEvent
import via.rider.statemachine.events.idle.ClickDestinationWhitelistSelectedEvent
import via.rider.statemachine.events.idle.ClickIdleAddPassengerEvent
import via.rider.statemachine.events.idle.ClickIdleChangePlusOneTypesDoneEvent
import via.rider.statemachine.events.idle.ClickIdleCurrentLocationButtonEvent
import via.rider.statemachine.events.idle.ClickIdleEnableLocationServicesDialogNegativeEvent
import via.rider.statemachine.events.idle.ClickIdleEnableLocationServicesDialogPositiveEvent
import via.rider.statemachine.events.idle.ClickIdleLocationButtonWithGpsTurnedOffEvent
import via.rider.statemachine.events.idle.ClickIdleRemovePassengerEvent
import via.rider.statemachine.events.idle.ClickInactiveManualSelectionDestinationDialogButtonEvent
import via.rider.statemachine.events.idle.ClickInactiveManualSelectionOriginDialogButtonEvent
import via.rider.statemachine.events.idle.ClickManualSelectionDestinationListDialogCloseButtonEvent
import via.rider.statemachine.events.idle.ClickManualSelectionOriginListDialogCloseButtonEvent
import via.rider.statemachine.events.idle.ClickOriginAddressBubbleViewEvent
import via.rider.statemachine.events.idle.ClickOriginAddressViewEvent
import via.rider.statemachine.events.idle.ClickOriginOutOfZoneButtonEvent
import via.rider.statemachine.events.idle.ClickOriginSuggestionEvent
import via.rider.statemachine.events.idle.ClickOriginWhitelistSelectedEvent
import via.rider.statemachine.events.idle.ClickRefreshEmailVerificationEvent
import via.rider.statemachine.events.idle.ClickRefreshEmailVerificationFinishedEvent
import via.rider.statemachine.events.idle.ClickSearchDestinationAddressViewEvent
import via.rider.statemachine.events.idle.ClickSetDestinationEvent
import via.rider.statemachine.events.idle.ClickSetOnMapEvent
import via.rider.statemachine.events.idle.ClickSetOriginEvent
import via.rider.statemachine.events.idle.ClickSwapOriginAndDestinationEvent
import via.rider.statemachine.events.idle.DestinationAddressInputEditedEvent
import via.rider.statemachine.events.idle.DestinationAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.DestinationGeocodeAddressResponseEvent
import via.rider.statemachine.events.idle.DestinationSuggestionsWithDetailsEvent
import via.rider.statemachine.events.idle.DropoffSuggestionClickEvent
import via.rider.statemachine.events.idle.DropoffSuggestionManualSelectionClickEvent
import via.rider.statemachine.events.idle.HomeTimeslotsErrorEvent
import via.rider.statemachine.events.idle.IdlePlusOneTypesErrorEvent
import via.rider.statemachine.events.idle.ManualSelectionDestinationErrorEvent
import via.rider.statemachine.events.idle.ManualSelectionDestinationResponseEvent
import via.rider.statemachine.events.idle.ManualSelectionOriginErrorEvent
import via.rider.statemachine.events.idle.ManualSelectionOriginResponseEvent
import via.rider.statemachine.events.idle.MapMoveToDropoffSuggestionFinishedEvent
import via.rider.statemachine.events.idle.NewPoiPageEvent
import via.rider.statemachine.events.idle.OriginAddressInputEditedEvent
import via.rider.statemachine.events.idle.OriginAddressResponseEvent
import via.rider.statemachine.events.idle.OriginAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.OriginSuggestionsWithDetailsEvent
import via.rider.statemachine.events.idle.PickupDropoffBottomStateChangedEvent
import via.rider.statemachine.events.idle.PickupDropoffBottomStateInitEvent
import via.rider.statemachine.events.idle.PoiSelectedEvent
import via.rider.statemachine.events.idle.ResetDestinationEvent
import via.rider.statemachine.events.idle.ResetOriginEvent
import via.rider.statemachine.events.idle.ShowOriginManualSelectionBeforeProposalEvent
import via.rider.statemachine.events.idle.SwapOriginAndDestinationFinishedEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasAfterClickToEditOriginAddressEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasInEditOriginAddressEvent
import via.rider.statemachine.events.legacy.LegacyResetDropoffEvent
import via.rider.statemachine.events.legacy.LegacyResetPickupEvent
import via.rider.statemachine.events.legacy.OnActivePersonaChangedEvent
import via.rider.statemachine.events.legacy.RefreshViewModelsFromLegacyEvent
import via.rider.statemachine.events.map.ClickCloseLineDetailsEvent
import via.rider.statemachine.events.map.ClickDismissPoiSelectionAnimationCanceledEvent
import via.rider.statemachine.events.map.ClickDismissPoiSelectionAnimationFinishedEvent
import via.rider.statemachine.events.map.ClickMapMarkerAnimationCanceledEvent
import via.rider.statemachine.events.map.ClickMapMarkerAnimationFinishedEvent
import via.rider.statemachine.events.map.ClickMapMarkerEvent
import via.rider.statemachine.events.map.ClickShowLineDetailsEvent
import via.rider.statemachine.events.map.MapMoveCanceledEvent
import via.rider.statemachine.events.map.MapMoveFinishedEvent
import via.rider.statemachine.events.map.MapMoveStartedEvent
import via.rider.statemachine.events.map.MapReadyEvent
import via.rider.statemachine.events.proposal.DeeplinkReceivedEvent
import via.rider.statemachine.events.proposal.preschedule.ClickExitAppDialogNegativeEvent
import via.rider.statemachine.events.proposal.preschedule.ClickExitAppDialogPositiveEvent
import via.rider.statemachine.events.proposal.preschedule.DestinationAddressPlaceDetailsRequestSentEvent
import via.rider.statemachine.events.proposal.preschedule.error.ClickHomeTimeslotsErrorDialogOkEvent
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
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.InZone
import via.rider.statemachine.payload.OutOfPermitted
import via.rider.statemachine.payload.OutOfZone
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.map.DestinationMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.OriginMapReadyAndMovingState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInEditOriginAddressState
import via.rider.statemachine.states.loading.MapLoadingState
import via.rider.statemachine.states.loading.MapLoadingWithDeeplinkState
import via.statemachine.State
import via.statemachine.analytics.AnalyticsContext
import via.statemachine.annotations.AutoEventHandler

// Handles the events that arrive while the rider is in the idle state:
// taps on address views and suggestions, camera and map movement, keyboard changes and map readiness.
@AutoEventHandler(
    events = [
        KeyboardVisibilityChangeEvent::class,
        ClickActivityBackButtonEvent::class,
        OriginSuggestionsWithDetailsEvent::class,
        DestinationSuggestionsWithDetailsEvent::class,
        ClickOriginSuggestionEvent::class,
        ClickDestinationSuggestionEvent::class,
        ClickSetOriginEvent::class,
        ClickOriginAddressViewEvent::class,
        ClickDestinationAddressViewEvent::class,
        MapMoveStartedEvent::class,
        MapMoveFinishedEvent::class,
        MapMoveCanceledEvent::class,
        ResetOriginEvent::class,
        ResetDestinationEvent::class,
        ClickClearOriginAddressInputEvent::class,
        OriginAddressSuggestionsResponseEvent::class,
        DestinationAddressSuggestionsResponseEvent::class,
        ClickClearDestinationAddressInputEvent::class,
        OriginAddressInputEditedEvent::class,
        DestinationAddressInputEditedEvent::class,
        ClickIdleAddPassengerEvent::class,
        ClickIdleRemovePassengerEvent::class,
        OriginAddressResponseEvent::class,
        DestinationGeocodeAddressResponseEvent::class,
        PaymentMethodClickedEvent::class,
        ProfileSwitcherClickedEvent::class,
        ChangePersonaRequestSent::class,
        ChangePersonaErrorEvent::class,
        PersonaChangeResponseEvent::class,
        MapReadyEvent::class,
        ClickIdleCurrentLocationButtonEvent::class,
        DeeplinkReceivedEvent::class,
        CameraInZoneChangedEvent::class,
        ManualSelectionOriginResponseEvent::class,
        ManualSelectionOriginErrorEvent::class,
        HomeTimeslotsErrorEvent::class,
        ClickInactiveManualSelectionOriginDialogButtonEvent::class,
        ClickManualSelectionOriginListDialogCloseButtonEvent::class,
        ClickOriginWhitelistSelectedEvent::class,
        ClickSetDestinationEvent::class,
        ManualSelectionDestinationResponseEvent::class,
        ManualSelectionDestinationErrorEvent::class,
        ClickInactiveManualSelectionDestinationDialogButtonEvent::class,
        ClickManualSelectionDestinationListDialogCloseButtonEvent::class,
        ClickDestinationWhitelistSelectedEvent::class,
        ClickMapMarkerAnimationFinishedEvent::class,
        ClickMapMarkerAnimationCanceledEvent::class,
        PoiSelectedEvent::class,
        DropoffSuggestionClickEvent::class,
        DropoffSuggestionManualSelectionClickEvent::class,
        MapMoveToDropoffSuggestionFinishedEvent::class,
        ClickMapMarkerEvent::class,
        PickupDropoffBottomStateChangedEvent::class,
        ClickSetOnMapEvent::class,
        DestinationAddressPlaceDetailsRequestSentEvent::class,
        AddressPlaceDetailsResponseEvent::class,
        ClickOriginAddressBubbleViewEvent::class,
        ClickDestinationAddressBubbleViewEvent::class,
        ClickExitAppDialogPositiveEvent::class,
        ClickExitAppDialogNegativeEvent::class,
        ClickIdleChangePlusOneTypesDoneEvent::class,
        IdlePlusOneTypesErrorEvent::class,
        ClickSwapOriginAndDestinationEvent::class,
        SwapOriginAndDestinationFinishedEvent::class,
        OnActivePersonaChangedEvent::class,
        ClickOriginOutOfZoneButtonEvent::class,
        ClickDestinationOutOfZoneButtonEvent::class,
        ClickAddDestinationSuggestionToFavoriteEvent::class,
        ClickAddOriginSuggestionToFavoriteEvent::class,
        AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddedFavoriteFinishedEvent::class,
        ClickToolbarWavButtonEvent::class,
        ClickPositiveWavConfirmationEvent::class,
        ClickNegativeWavConfirmationEvent::class,
        WavToggleUpdateResponseEvent::class,
        WavToggleUpdateErrorEvent::class,
        ClickIdleLocationButtonWithGpsTurnedOffEvent::class,
        ClickIdleEnableLocationServicesDialogPositiveEvent::class,
        ClickHomeTimeslotsErrorDialogOkEvent::class,
        ClickIdleEnableLocationServicesDialogNegativeEvent::class,
        PickupDropoffBottomStateInitEvent::class,
        ClickDismissPoiSelectionAnimationFinishedEvent::class,
        ClickDismissPoiSelectionAnimationCanceledEvent::class,
        ShowOriginManualSelectionBeforeProposalEvent::class,
        UpdatedPermittedAreasInEditOriginAddressEvent::class,
        UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent::class,
        UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class,
        ClickRefreshEmailVerificationEvent::class,
        ClickRefreshEmailVerificationFinishedEvent::class,
        ClickSearchDestinationAddressViewEvent::class,
        RefreshViewModelsFromLegacyEvent::class,
        ClickShowLineDetailsEvent::class,
        ClickCloseLineDetailsEvent::class,
        LegacyResetDropoffEvent::class,
        LegacyResetPickupEvent::class,
        NewPoiPageEvent::class
    ]
)
/**
 * Each listed event is routed to its handler method. Methods not overridden here are supplied by
 * the base class. The three constructor dependencies are injected rather than looked up, unlike
 * the managers reached through getManagers().
 */
class IdleEventHandler(
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val timeslotsUseCase: TimeslotsUseCase,
    private val extraPassengersRepository: ExtraPassengersRepository
) : BaseEventHandler(), StateEventHandler {

    // A tap on the destination address view goes to UpdatePermittedAreasInEditOriginAddressState.
    // The payload is the one editAddressPayloadOf derives from the current state, not the raw idle
    // payload.
    override fun onClickDestinationAddressView(
        state: State<*>,
        event: ClickDestinationAddressViewEvent
    ): State<*> {
        val payload = editAddressPayloadOf(state)
        return stateMachine.buildState(
            State.builder(
                UpdatePermittedAreasInEditOriginAddressState::class.java
            ).setPayload(payload)
        )
    }

    // Persona switching is handed to PersonaChangeRequestHandler with the current state and its
    // idle payload. Whatever state that handler returns becomes the next state.
    override fun onProfileSwitcherClicked(
        state: State<*>,
        event: ProfileSwitcherClickedEvent
    ): State<*> {
        val statePayload = getIdleStatePayload2(state)
        return PersonaChangeRequestHandler(stateMachine, state, statePayload).handle(event)
    }

    override fun onUpdatedPermittedAreasAfterClickToEditOriginAddress(
        state: State<*>,
        event: UpdatedPermittedAreasAfterClickToEditOriginAddressEvent
    ): State<*> {
        return buildEditOriginAddressState(state)
    }

    // The state class is kept on every branch and only the payload changes. A payload that matches
    // none of the three zone types, or a null one, returns the same state object, so nothing is
    // rebuilt.
    override fun onCameraInZoneChanged(
        state: State<*>,
        event: CameraInZoneChangedEvent
    ): State<*> {
        // InZone and OutOfZone both clear the out-of-zone text. They differ only in the in-zone
        // flag.
        if (event.payload is InZone) {
            val payload =
                getIdleStatePayload2(state).setOutOfZoneText(null).setInZone(
                    true
                )
            return stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
        } else if (event.payload is OutOfZone) {
            val payload =
                getIdleStatePayload2(state).setOutOfZoneText(null).setInZone(
                    false
                )
            return stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
        } else if (event.payload is OutOfPermitted) {
            // Only OutOfPermitted carries button text. Its text is shown while the camera is
            // outside the permitted area, and the flag is set to false as with OutOfZone.
            val outOfPermitted =
                event.payload as OutOfPermitted
            val payload = getIdleStatePayload2(state).setOutOfZoneText(outOfPermitted.buttonText)
                .setInZone(false)
            return stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
        }

        return state
    }

    // The keyboard flag lives on the shared core payload, so the same handling covers idle and
    // proposal payloads. For any other payload type nothing is changed, but the state is still
    // rebuilt with the same class and payload.
    override fun onKeyboardVisibilityChange(state: State<*>, event: KeyboardVisibilityChangeEvent): State<*> {
        val isVisible = event.payload
        val statePayload = state.payload
        val corePayload = if (statePayload is IdleStatePayload) {
            val idleStatePayload = state.payload as IdleStatePayload
            idleStatePayload.corePayload
        } else if (statePayload is ProposalStatePayload) {
            val proposalStatePayload = state.payload as ProposalStatePayload
            proposalStatePayload.corePayload
        } else null

        // The core payload is changed in place. The rebuilt state below holds the same payload
        // object, so it sees the new flag.
        corePayload?.keyboardOpen = isVisible

        return buildState(state.javaClass, statePayload)
    }

    // An idle state's payload is reused and changed in place. Any other state, such as a loading
    // state, starts from a new payload with an empty CorePayload. Fields not copied below are then
    // left at their defaults.
    override fun onMapReady(state: State<*>, event: MapReadyEvent): State<*> {
        val idleStatePayload = if (state is IdleState<*>) {
            state.statePayload as IdleStatePayload
        } else {
            IdleStatePayload(CorePayload())
        }

        // Only an empty origin is filled with the map-ready location, and only then are timeslots
        // pointed at it. An origin that is already set is kept, and timeslots are not updated
        // again.
        idleStatePayload.apply {
            originLatLng?.let {
            } ?: run {
                originLatLng = event.payload
                timeslotsUseCase.updateLocation(event.payload)
            }
        }

        // A new payload would otherwise lose the passenger count and the plus-one loading state
        // gathered while the map was loading. These three fields are carried over by hand.
        if (state is MapLoadingState) {
            state.payload.apply {
                idleStatePayload.isPlusOneTypesLoadingInTheBackground =
                    isPlusOneTypesLoadingInTheBackground
                idleStatePayload.passengersCount = passengersCount
                idleStatePayload.plusOneTypesItemsCount =
                    plusOneTypesItemsCount
            }
        }

        // Unlike the origin, the current map location is always overwritten with the map-ready
        // location.
        idleStatePayload.currentMapLocation = event.payload

        // In destination-first mode the destination list is prefilled with predefined suggestions.
        // The core payload for them is read from the incoming state, not from the payload built
        // above.
        if (getManagers().settingsManager.isDestinationFirst()) {
            idleStatePayload.destinationAddressesSuggestions =
                getPredefinedSuggestions(true, corePayloadOf(state))
        }

        // clear analytics context prior to the proposal flow...
        AnalyticsContext.getInstance().clearAllForAnalyticsLog(ProposalAnalyticsLog::class.java)

        // start the flow
        val requestedPickupDropoffEvent = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // The flow start time is the wall-clock time in milliseconds at map ready. The event is
        // pushed back so the stored copy holds this value.
        requestedPickupDropoffEvent.flowStartTs = System.currentTimeMillis()
        requestedPickupDropoffEvent.pushToAnalyticsContext()
        // This value is only used by the non-deeplink branches. The deeplink branch returns from
        // the function directly.
        val mapReadyState: State<*>? =
            if (state is MapLoadingWithDeeplinkState) {
                // A deeplink that arrived during map loading is resolved now. Its resulting state
                // is returned without passing through the map-ready states below.
                val proposalDeeplink = state.getStatePayload().getProposalDeeplink()
                return handleProposalDeeplink(proposalDeeplink, state, idleStatePayload)
            } else {
                // By default the flow starts on the origin. The destination-first setting opens
                // the destination map state instead. Both receive the same payload object.
                if (!getManagers().settingsManager.isDestinationFirst()) {
                    stateMachine.buildState(
                        State.builder(
                            OriginMapReadyAndMovingState::class.java
                        ).setPayload(idleStatePayload)
                    )
                } else {
                    stateMachine.buildState(
                        State.builder(
                            DestinationMapReadyAndMovingState::class.java
                        ).setPayload(idleStatePayload)
                    )
                }
            }
        // Only the two built states reach this line. The assertion throws if buildState produced
        // null.
        return mapReadyState!!
    }
}
