package via.rider.statemachine.eventhandlers

import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.model.MarkerType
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
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesState
import via.rider.statemachine.states.idle.IdleExitAppState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationSelectedState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginAfterDestinationSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.util.LatLngUtils
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

// This excerpt is one part of the IdleEventHandler class. It holds the handlers that
// build the next state for idle-screen events such as passenger changes, origin and
// destination selection, set-on-map, and exit-app dialogs. Members it uses from other parts:
//   private fun trackPassengerCountChanged(passengersCount: Int, previousPassengersCount: Int)
//   private fun popSavedManualSelectionState(): State<*>?
//   private fun handleManualOriginSelection(state: State<*>, payload: IdleStatePayload, originLoc: LatLng): State<*>
//   private fun isLocationInZone(lat: Double, lng: Double, ...): Boolean
//   private fun logTripAnalytics(payload: IdleStatePayload)
//   companion object: State<*>.getIdleStatePayload and
//   fun createDestinationPayload(state: State<*>, manualSelectionWhitelist: ManualSelectionLocation?, currentLocation: ViaLatLng?): IdleStatePayload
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
    ]
)
/**
 * Builds the next state for the events listed in the annotation above. Every handler here reads
 * and edits the idle payload of the current state, then hands it to the state it returns.
 */
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val serviceAreaUseCase: ServiceAreaUseCase
) : BaseEventHandler(), StateEventHandler {

    // Removes one passenger, or opens the passenger-types screen when that feature toggle is on.
    override fun removePassenger(
        currentState: State<*>,
        event: ClickIdleRemovePassengerEvent
    ): State<*> {
        val payload = currentState.getIdleStatePayload

        // The toggle is checked first, so on this path the count is left as it is and nothing is
        // tracked. The screen opens even when only one passenger is left.
        return if (appComponent().featureToggleRepository.isPlusOneTypesEnabled) {
            stateMachine.buildState(State.builder(IdleChangePlusOneTypesState::class.java).setPayload(payload))
        } else {
            // The count never drops below 1 here. At 1 the click changes nothing.
            if (payload.passengersCount > 1) {
                // The old count is read before the payload is written so tracking gets both
                // values. For example, 3 passengers become 2, and tracking receives (2, previous
                // 3).
                val previousPassengersCount = payload.passengersCount
                val passengersCount = previousPassengersCount - 1
                payload.passengersCount = passengersCount
                trackPassengerCountChanged(passengersCount,
                    previousPassengersCount = previousPassengersCount)
                // The same state class is rebuilt with the changed payload, with last-state reuse
                // turned off.
                stateMachine.buildState(State.builder(currentState.javaClass)
                               .setPayload(payload).setReuseLastState(false))
            } else {
                // The same instance is returned, so no new state is built and no tracking event is
                // sent.
                currentState
            }
        }

    }

    // Sets the origin to the map point the user picked. The payload keeps the converted form, and
    // manual origin selection gets the original one.
    override fun setOrigin(currentState: State<*>, event: ClickSetOriginEvent): State<*> {
        val payload: IdleStatePayload = currentState.getIdleStatePayload
        val originLoc = event.payload.currentMapLocation.googleStyleLatLng
        // This is written to the payload before the manual-selection handling, so that handling
        // already sees the new origin.
        payload.originLatLng = LatLngUtils.fromGoogleLatLng(originLoc)
        return handleManualOriginSelection(currentState, payload, originLoc)
    }

    // A geocoded destination address makes the trip ready for a proposal.
    override fun onDestinationGeocodeAddressResponse(
        currentState: State<*>,
        event: DestinationGeocodeAddressResponseEvent
    ): State<*> {
        val payload = currentState.getIdleStatePayload
        val address = event.payload.address
        payload.destinationAddress = address
        payload.setReadyForProposal(true)

        val activeStateClass: Class<out State<*>?> = currentState.javaClass
        // Only the selected set-on-map destination state moves on to SetDestinationState. Any
        // other state is rebuilt as its own class with the new address.
        val stateClass: Class<out State<*>?> = if (currentState is SetOnMapDestinationSelectedState) {
            SetDestinationState::class.java
        } else {
            activeStateClass
        }
        return stateMachine.buildState(
            State.builder(stateClass).setPayload(payload).setReuseLastState(false))
    }

    // Leaves the inactive manual-selection dialog. It goes back to the saved manual-selection
    // state if there is one, otherwise to SetOriginState.
    override fun onInactiveManualSelectionOriginDialogButton(
        currentState: State<*>,
        event: ClickInactiveManualSelectionOriginDialogButtonEvent
    ): State<*> {
        val savedState: State<*>? = popSavedManualSelectionState()
        return if (savedState != null) {
            // No payload is set on either branch. Both rely on last-state reuse being on.
            buildState(State.builder(savedState.javaClass).setReuseLastState(true))
        } else {
            stateMachine.buildState(State.builder(SetOriginState::class.java).setReuseLastState(true))
        }
    }

    // Sets the destination to the chosen whitelist location. No current location is passed when
    // the destination payload is built.
    override fun onDestinationWhitelistSelected(
        previousState: State<*>,
        event: ClickDestinationWhitelistSelectedEvent
    ): State<*> {
        val destinationPayload = createDestinationPayload(previousState,
            event.payload,
            null)
        return buildState(
            State.builder(SetDestinationState::class.java).setPayload(destinationPayload))
    }

    // Enters set-on-map mode for origin when the current state is SetOriginState. Any other state
    // is treated as set-on-map for destination.
    override fun onSetOnMap(currentState: State<*>, event: ClickSetOnMapEvent): State<*> {
        val payload = currentState.getIdleStatePayload
        // The keyboard is marked closed before the map mode starts.
        payload.corePayload.isKeyboardOpen = false
        // Every branch below assigns this, so it is never null when the state is built.
        var newStateClass: Class<out State<*>?>?
        if (currentState is SetOriginState) {
            // The marker for the end being placed is removed. The marker for the other end is
            // shown only if that end is already set.
            payload.removeMarker(MarkerType.ORIGIN_MARKER)

            if (payload.destinationLatLng != null) {
                newStateClass = SetOnMapOriginAfterDestinationSetState::class.java
                // This branch runs only when destinationLatLng is non-null, so the converted value
                // is asserted non-null.
                payload.setMarker(MarkerType.DESTINATION_MARKER,
                    LatLngUtils.toGoogleLatLng(payload.destinationLatLng)!!)
            } else {
                newStateClass = SetOnMapOriginState::class.java
            }
            // In-zone is recomputed only when a current map location exists. Otherwise the payload
            // keeps its earlier in-zone flag.
            if (payload.currentMapLocation != null) {
                payload.setInZone(isLocationInZone(payload.currentMapLocation.lat,
                    payload.currentMapLocation.lng))
            }
        } else {
            // Mirrors the origin branch, except that zone status is not recomputed here.
            payload.removeMarker(MarkerType.DESTINATION_MARKER)
            if (payload.originLatLng != null) {
                newStateClass = SetOnMapDestinationAfterOriginSetState::class.java
                // This branch runs only when originLatLng is non-null, so the converted value is
                // asserted non-null.
                payload.setMarker(MarkerType.ORIGIN_MARKER,
                    LatLngUtils.toGoogleLatLng(payload.originLatLng)!!)
            } else {
                newStateClass = SetOnMapDestinationState::class.java
            }
            // Trip analytics are logged only when entering set-on-map for destination.
            logTripAnalytics(payload)
        }
        return stateMachine.buildState(
            State.builder(newStateClass)
                .setPayload(payload)
                .setReuseLastState(false))
    }


    // Rebuilds the current state class with its own payload unchanged.
    override fun onRefreshViewModelsFromLegacy(
        currentState: State<*>,
        event: RefreshViewModelsFromLegacyEvent
    ): State<*> = buildState(currentState.javaClass, currentState.payload, true)



    // Confirming the exit dialog moves to IdleExitAppState and carries the idle payload over as it
    // is.
    override fun onExitAppDialogPositive(
        currentState: State<*>,
        event: ClickExitAppDialogPositiveEvent
    ): State<*> {
        val payload = currentState.getIdleStatePayload
        val state = State.builder(IdleExitAppState::class.java).setPayload(payload)
        return stateMachine.buildState(state)
    }

    // Only an IdleState can report out of zone. Any other state counts as in zone.
    fun isStateInZone(currentState: State<*>): Boolean =
        if (currentState is IdleState) currentState.payload.isInZone else true
}
