package via.rider.statemachine.eventhandlers

import java.util.Arrays
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.AddressEntity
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
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.HomeTimeslotsErrorDialogState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.WavToggleConfirmationDialogState
import via.rider.util.toViaLatLng
import via.smvvm.payload.AlertDialogPayload
import via.statemachine.State
import via.statemachine.StateEventPair
import via.statemachine.annotations.AutoEventHandler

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
        NewPoiPageEvent::class,
    ],
)
/**
 * Handles the events listed above for the idle flow. The persona and payment handlers build a
 * fresh PersonaChangeRequestHandler on every call, so nothing from one event carries over to the
 * next through that helper.
 */
class IdleEventHandler : BaseEventHandler(), StateEventHandler {

    private val poiSuggestionsController: PoiSuggestionsController
    private val servicePolygonUseCase: ServicePolygonUseCase
    private val serviceAreaUseCase: ServiceAreaUseCase
    private val extraPassengersRepository: ExtraPassengersRepository
    private val drawerController: DrawerRouter
    private val heartBeatManager: HeartBeatManagerKT

    override fun onMapMoveToDropoffSuggestionFinished(
        currentState: State<*>,
        event: MapMoveToDropoffSuggestionFinishedEvent
    ): State<*> {

        // One point serves as the map centre, the camera target and the destination, so all three
        // stay equal after the move. For example, a target of (40.7, -74.0) sets all three to
        // (40.7, -74.0).
        val dropoffLatLng =
            ViaLatLng(event.payload.target.latitude, event.payload.target.longitude)
        // The zoom is taken from the finished camera move, so the next state opens at the zoom the
        // user ended on.
        val payload = getIdleStatePayload(currentState).apply {
            currentMapLocation = dropoffLatLng
            cameraZoomLevel = event.payload.zoom
            destinationLatLng = dropoffLatLng
        }
        // A null result means the dropoff point lies outside every service polygon. That decides
        // which of the two branches below runs.
        val polygon = servicePolygonUseCase.invoke(dropoffLatLng.googleStyleLatLng)
        // Assigned even when the lookup returns null, so a polygon left over from an earlier
        // manual selection is cleared once the destination lands outside every polygon.
        payload.corePayload.destinationManuallySelectedPolygon = polygon

        val nextState = when {
            // Inside a service polygon: its label becomes the destination address
            polygon != null -> {
                payload.destinationAddress = AddressEntity(
                    polygon.label,
                    polygon.label,
                    polygon.label
                )
                // The next state class comes from getManualSelectionDestinationStateClass() rather
                // than a fixed class. The payload keeps the polygon label as the address.
                stateMachine.buildState(
                    State.builder(getManualSelectionDestinationStateClass())
                        .setPayload(payload)
                )
            }
            else -> {
                // Outside any polygon, SetDestinationState does not get the payload edited above.
                // It gets one from createDestinationPayload, with a null second argument and the
                // raw camera target as the point.
                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(
                            createDestinationPayload(
                                currentState,
                                null,
                                event.payload.target.toViaLatLng()
                            )
                        )
                )
            }
        }

        return nextState
    }

    override fun onHomeTimeslotsError(
        currentState: State<*>,
        event: HomeTimeslotsErrorEvent
    ): State<*> {
        // The dialog payload is set on the core payload of the current idle payload, and the
        // result is passed straight to HomeTimeslotsErrorDialogState.
        val payloadFromState = getIdleStatePayload(currentState)
        payloadFromState.corePayload.apply {
            // The dialog cannot be cancelled, so it is only left through its button, which arrives
            // as ClickHomeTimeslotsErrorDialogOkEvent. The message is null when the event carries
            // no payload.
            alertDialogPayload = AlertDialogPayload.Builder()
                .setMessage(event.payload?.message)
                .setCancelable(false)
                .build()
        }
        return buildState(
            HomeTimeslotsErrorDialogState::class.java,
            payloadFromState
        )
    }

    // The current idle payload is handed to the helper together with the state and the state
    // machine, so it decides the next state after a failed persona change.
    override fun onChangePersonaError(currentState: State<*>, event: ChangePersonaErrorEvent): State<*> {
        val payloadFromState = getIdleStatePayload(currentState)
        return PersonaChangeRequestHandler(stateMachine, currentState, payloadFromState)
            .handleChangePersonaError(event)
    }

    override fun onWavToggleUpdateError(currentState: State<*>, event: WavToggleUpdateErrorEvent): State<*> {
        // Go back to the state saved before the WAV toggle request, if there is one
        val savedState = stateMachine.popSavedPreviousStateByKey(
            "via.rider.statemachine.eventhandlers.IdleEventHandler.WAV_TOGGLE_SAVED_STATE_KEY"
        )
        return if (savedState != null) {
            // Rebuilds the saved state from its own class and payload, so the screen returns to
            // how it was before the toggle.
            buildState(savedState.javaClass, savedState.payload)
        } else {
            // With nothing saved, the confirmation dialog is shown again on top of the current
            // idle payload.
            buildState(
                WavToggleConfirmationDialogState::class.java,
                getIdleStatePayload(currentState)
            )
        }
    }

    // Same delegation as the error path. The helper receives the current state so it can build the
    // next one from the current payload.
    override fun onPersonaChangeResponse(currentState: State<*>, event: PersonaChangeResponseEvent): State<*> {
        val payloadFromState = getIdleStatePayload(currentState)
        return PersonaChangeRequestHandler(stateMachine, currentState, payloadFromState)
            .handlePersonaChangeResponse(event)
    }

    override fun onClickIdleChangePlusOneTypesDone(
        currentState: State<*>,
        event: ClickIdleChangePlusOneTypesDoneEvent
    ): State<*> {
        // Both counts are read back from the session's concession plus-one manager after the edit,
        // so the payload shows whatever that manager now holds.
        val idleStatePayload: IdleStatePayload = getIdleStatePayload(currentState)
        val concessionPlusOneResponseManager = appSessionManager.concessionPlusOneResponseManager
        idleStatePayload.passengersCount =
            concessionPlusOneResponseManager.getPassengersCount()
        idleStatePayload.plusOneTypesItemsCount =
            concessionPlusOneResponseManager.getPlusOneTypesItemsCount()
        // When the settings manager reports disabled, the flow goes back to origin selection.
        // Otherwise it goes on to destination selection. Both branches carry the payload updated
        // above.
        val nextStateClass = if (!appSessionManager.settingsManager.isEnabled)
            SetOriginState::class.java
        else
            SetDestinationState::class.java
        // Holds whichever of the two state classes was chosen above, whatever the variable name
        // says.
        val setOriginState = stateMachine.buildState(
            State.builder(nextStateClass).setPayload(idleStatePayload)
        )
        return setOriginState
    }

    // Each pair ties one of these events to IdleState. The events listed here are a subset of
    // those in the annotation.
    override fun getHandledStateEventPairs(): List<StateEventPair> {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove pairs from it.
        return Arrays.asList(
            StateEventPair(
                IdleState::class.java,
                MapMoveStartedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                MapMoveCanceledEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                MapMoveFinishedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ClickActivityBackButtonEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                PaymentMethodClickedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ProfileSwitcherClickedEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ChangePersonaRequestSent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                ChangePersonaErrorEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                PersonaChangeResponseEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                LegacyResetDropoffEvent::class.java
            ),
            StateEventPair(
                IdleState::class.java,
                LegacyResetPickupEvent::class.java
            )
        )
    }

    // Payment method clicks go through the persona helper as well, built with the same current
    // state and idle payload.
    override fun onPaymentMethodClicked(currentState: State<*>, event: PaymentMethodClickedEvent): State<*> {
        return PersonaChangeRequestHandler(
            stateMachine,
            currentState,
            getIdleStatePayload(currentState)
        ).handlePaymentMethodClicked(event)
    }

}
