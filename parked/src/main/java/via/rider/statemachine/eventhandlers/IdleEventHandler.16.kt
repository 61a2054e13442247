package via.rider.statemachine.eventhandlers

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.utils.ObjectUtils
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
import via.rider.statemachine.states.idle.SetDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOnMapDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.MovingToPreviousOriginLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToDropoffSuggestionLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToOriginManualSelectionState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToManualSelectionState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedDestinationAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.idle.suggestions.SetOriginAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOriginLastKnownLocationState
import via.rider.statemachine.states.interfaces.MapMovingToManualSelectionStateInterface
import via.rider.util.LatLngUtils
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

@AutoEventHandler(events = [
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
])
class IdleEventHandler(
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val timeslotsUseCase: TimeslotsUseCase
) : BaseEventHandler(), StateEventHandler {
    // Handles the end of a camera move. The payload must be a CameraPosition; any other type
    // throws ClassCastException at the first cast. The branches are tried in order and the first
    // match wins. States that match none are returned as they are.
    override fun onMapMoveFinished(state: State<*>, event: MapMoveFinishedEvent): State<*> {
        // Only the camera target's latitude and longitude are used. For example, a target of
        // (40.7, -74.0) becomes ViaLatLng(40.7, -74.0).
        val cameraPosition = ViaLatLng(
            (event.payload as CameraPosition).target.latitude,
            (event.payload as CameraPosition).target.longitude
        )

        // create payload
        val idleStatePayload = getIdleStatePayload(state).apply {
            // The map location and zoom are written for every state, before it is known whether
            // any branch will build a new state from this payload.
            currentMapLocation = cameraPosition
            cameraZoomLevel = (event.payload as CameraPosition).zoom
        }

        // Order matters. Branches that use javaClass equality match only that exact class.
        // Branches that use "is" or isInstanceOfAny also match subclasses. The
        // SetDestinationMapMovingState branch at the previous-state check must stay above the
        // general destination branch, or it could never be reached.
        val newState: State<*> = when {
            // The exact-class check keeps subclasses of SetOnMapOriginState out of this branch.
            // The rebuilt state keeps the same class, with the origin following the camera.
            // Timeslots are told about every origin change.
            state.javaClass == SetOnMapOriginState::class.java -> {
                idleStatePayload.originLatLng = cameraPosition
                timeslotsUseCase.onOriginChanged(cameraPosition)
                stateMachine.buildState(
                    State.builder(state.javaClass)
                        .setPayload(idleStatePayload)
                )
            }

            // Destination changes do not notify timeslotsUseCase; only origin changes do.
            state.javaClass == SetOnMapDestinationState::class.java -> {
                idleStatePayload.destinationLatLng = cameraPosition
                stateMachine.buildState(
                    State.builder(state.javaClass)
                        .setPayload(idleStatePayload)
                )
            }

            // The camera position is not copied into origin or destination here; it is kept only
            // as currentMapLocation. The skip-origin setting picks whether the flow lands on
            // destination or origin selection.
            state.javaClass == SetOriginMovingToSuggestionLocationState::class.java -> {
                val destinationState = if (getManagerProvider().settingsManager.isSkipOriginEnabled()) {
                    stateMachine.buildState(
                        State.builder(SetDestinationState::class.java)
                            .setPayload(idleStatePayload)
                    )
                } else {
                    stateMachine.buildState(
                        State.builder(SetOriginState::class.java)
                            .setPayload(idleStatePayload)
                    )
                }
                destinationState
            }

            // The zone check uses the destination already stored in the payload, not the camera
            // target. isInZone is written before it is tested, so the out-of-zone path also
            // carries isInZone = false.
            state.javaClass == SetDestinationMovingToSuggestionLocationState::class.java
                    || state.javaClass == SetOnMapDestinationMovingToSuggestionLocationState::class.java -> {
                val latLng = idleStatePayload.destinationLatLng.googleStyleLatLng
                idleStatePayload.apply {
                    isInZone = LatLngUtils.isInServiceArea(latLng)
                }
                if (!idleStatePayload.isInZone) {
                    // The early return leaves onMapMoveFinished directly. readyForProposal stays
                    // unset and the edit-destination state gets the origin coordinates with an
                    // error dialog.
                    return buildEditDestinationState(
                        idleStatePayload,
                        LatLng(idleStatePayload.originLatLng.lat, idleStatePayload.originLatLng.lng),
                        showErrorDialog = true
                    )
                }
                // This is reached only when the stored destination lies inside the service area.
                idleStatePayload.readyForProposal = true

                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // The camera here sets the origin while the flow stays in destination selection, so
            // timeslots are refreshed for the new origin.
            state is SetDestinationMovingToOriginCurrentLocationState -> {
                idleStatePayload.originLatLng = cameraPosition
                timeslotsUseCase.onOriginChanged(cameraPosition)
                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // Both paths return straight from the function, and their result never goes through
            // newState.
            state is MapMovingToManualSelectionStateInterface -> {
                // The Google LatLng form of the target is passed to handleManualOriginSelection.
                // The ViaLatLng form is used for the payload and for the forwarded event.
                val latLng = (event.payload as CameraPosition).target
                return when (state) {
                    is SetOnMapOriginMovingToManualSelectionState,
                    is SetOnMapDestinationMovingToOriginManualSelectionState -> {
                        // Origin and timeslots are updated before handing off, so
                        // handleManualOriginSelection sees the new origin in the payload.
                        idleStatePayload.originLatLng = cameraPosition
                        timeslotsUseCase.onOriginChanged(cameraPosition)
                        handleManualOriginSelection(state, idleStatePayload, latLng)
                    }

                    else -> {
                        // Simulate a click on the set destination button
                        val forwardedEvent = Event.Builder(ClickSetDestinationEvent::class.java)
                            .setPayload(cameraPosition)
                            .build() as ClickSetDestinationEvent
                        // The synthetic event carries the ViaLatLng camera position, not a
                        // CameraPosition. It is handled with the current state, and its resulting
                        // state is returned as is.
                        onClickSetDestination(state, forwardedEvent)
                    }
                }
            }

            // Any of these three states, or a subclass of them, takes the origin from the camera.
            ObjectUtils.isInstanceOfAny(
                state,
                SetOriginMapMovingState::class.java,
                SetOriginMovingToCurrentLocationState::class.java,
                MovingToPreviousOriginLocationState::class.java
            ) -> {
                // The origin is written before the target state is chosen, so both targets receive
                // the updated origin.
                setOriginFromCameraPosition(cameraPosition, idleStatePayload)
                // SetOnMapOriginState is chosen only when the state is a
                // SetOnMapOriginMovingToCurrentLocationState and also an instance of one of the
                // three classes above. Otherwise this branch would not be entered at all.
                stateMachine.buildState(
                    State.builder(
                        if (state is SetOnMapOriginMovingToCurrentLocationState)
                            SetOnMapOriginState::class.java
                        else SetOriginState::class.java
                    )
                        .setPayload(idleStatePayload)
                )
            }

            // When the previous state was SetDestinationState or SetDestinationMapMovingState, a
            // finished move in SetDestinationMapMovingState sets the origin, not the destination,
            // and stays in destination selection. With any other previous state, it falls through
            // to the next branch, which sets the destination instead.
            state is SetDestinationMapMovingState
                    && (stateMachine.isPreviousStateClassEquals(SetDestinationState::class.java)
                    || stateMachine.isPreviousStateClassEquals(SetDestinationMapMovingState::class.java)) -> {
                setOriginFromCameraPosition(cameraPosition, idleStatePayload)
                val destinationState = stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
                return destinationState
            }

            // The camera becomes the destination for all three states.
            ObjectUtils.isInstanceOfAny(
                state,
                SetDestinationMovingToCurrentLocationState::class.java,
                SetDestinationMapMovingState::class.java,
                SetDestinationMovingToDropoffSuggestionLocationState::class.java
            ) -> {
                setDestinationFromCameraPosition(cameraPosition, idleStatePayload)
                // SetOnMapDestinationState is chosen only for
                // SetOnMapDestinationMovingToCurrentLocationState instances that also match one of
                // the three classes above.
                stateMachine.buildState(
                    State.builder(
                        if (state is SetOnMapDestinationMovingToCurrentLocationState)
                            SetOnMapDestinationState::class.java
                        else SetDestinationState::class.java
                    )
                        .setPayload(idleStatePayload)
                )
            }

            // Origin is left unchanged. The camera position is kept only as currentMapLocation,
            // and the flow returns to on-map origin selection.
            state is MapMovingToSelectedOriginAddressSuggestionState -> {
                stateMachine.buildState(State.builder(SetOnMapOriginState::class.java).setPayload(idleStatePayload))
            }

            state is SetOnMapOriginMapMovingState -> {
                setOriginFromCameraPosition(cameraPosition, idleStatePayload)
                stateMachine.buildState(State.builder(SetOnMapOriginState::class.java).setPayload(idleStatePayload))
            }

            // Destination is left unchanged, and only currentMapLocation and zoom are updated.
            state is MapMovingToSelectedDestinationAddressSuggestionState -> {
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // Coming back from a proposal, the origin keeps its stored value rather than taking
            // the camera target.
            state is SetOriginAfterProposalState -> {
                stateMachine.buildState(
                    State.builder(SetOriginState::class.java)
                        .setPayload(idleStatePayload)
                        .setReuseLastState(false)
                )
            }

            state is SetDestinationAfterProposalState -> {
                // Destination suggestions are rebuilt from the core payload before returning to
                // destination selection. Any list already in the payload is replaced.
                idleStatePayload.destinationAddressesSuggestions =
                    getPredefinedSuggestions(true, corePayloadOf(state))
                stateMachine.buildState(
                    State.builder(SetDestinationState::class.java)
                        .setPayload(idleStatePayload)
                        .setReuseLastState(false)
                )
            }

            // The destination is not taken from the camera here, so the stored destination stays
            // as is.
            state is SetOnMapDestinationMovingToFavoriteMarkerState -> {
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // The camera becomes the destination while the flow stays in on-map destination
            // selection.
            state is SetOnMapDestinationMapMovingState -> {
                setDestinationFromCameraPosition(cameraPosition, idleStatePayload)
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationState::class.java)
                        .setPayload(idleStatePayload)
                )
            }

            // As in the suggestion branch, the skip-origin setting decides the target state. The
            // origin is not taken from the camera position here.
            state is SetOriginLastKnownLocationState -> {
                val shouldShowOrigin = !getManagerProvider().settingsManager.isSkipOriginEnabled()
                val destinationState = stateMachine.buildState(
                    State.builder(
                        if (shouldShowOrigin) SetOriginState::class.java
                        else SetDestinationState::class.java
                    )
                        .setPayload(idleStatePayload)
                        .setReuseLastState(false)
                )
                destinationState
            }

            else -> {
                // No new state is built for unmatched states, so the location and zoom written
                // above go into no new state.
                return state
            }
        }
        return newState
    }

}
