package via.rider.statemachine.eventhandlers

import com.ridewithvia.lou.saintlouis.R
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.model.MarkerType
import via.rider.repository.PredefinedSuggestedPoisRepository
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
import via.rider.statemachine.states.idle.IdleEnableLocationServicesDialogState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.SwapDestinationToOriginState
import via.rider.statemachine.states.idle.suggestions.SwapOriginToDestinationState
import via.smvvm.payload.AlertDialogPayload
import via.smvvm.payload.IPayloadWithAlertDialog
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

/**
 * Every event class listed here is dispatched to this handler. Add an event to this list when
 * adding an override for it in StateEventHandler.
 */
@AutoEventHandler(
    events = [
    KeyboardVisibilityChangeEvent::class, ClickActivityBackButtonEvent::class,
    OriginSuggestionsWithDetailsEvent::class, DestinationSuggestionsWithDetailsEvent::class,
    ClickOriginSuggestionEvent::class, ClickDestinationSuggestionEvent::class,
    ClickSetOriginEvent::class, ClickOriginAddressViewEvent::class, ClickDestinationAddressViewEvent::class,
    MapMoveStartedEvent::class, MapMoveFinishedEvent::class, MapMoveCanceledEvent::class,
    ResetOriginEvent::class, ResetDestinationEvent::class, ClickClearOriginAddressInputEvent::class,
    OriginAddressSuggestionsResponseEvent::class, DestinationAddressSuggestionsResponseEvent::class,
    ClickClearDestinationAddressInputEvent::class, OriginAddressInputEditedEvent::class,
    DestinationAddressInputEditedEvent::class, ClickIdleAddPassengerEvent::class, ClickIdleRemovePassengerEvent::class,
    OriginAddressResponseEvent::class, DestinationGeocodeAddressResponseEvent::class, PaymentMethodClickedEvent::class,
    ProfileSwitcherClickedEvent::class, ChangePersonaRequestSent::class, ChangePersonaErrorEvent::class,
    PersonaChangeResponseEvent::class, MapReadyEvent::class, ClickIdleCurrentLocationButtonEvent::class, DeeplinkReceivedEvent::class,
    CameraInZoneChangedEvent::class, ManualSelectionOriginResponseEvent::class, ManualSelectionOriginErrorEvent::class,
    HomeTimeslotsErrorEvent::class, ClickInactiveManualSelectionOriginDialogButtonEvent::class,
    ClickManualSelectionOriginListDialogCloseButtonEvent::class, ClickOriginWhitelistSelectedEvent::class,
    ClickSetDestinationEvent::class, ManualSelectionDestinationResponseEvent::class,
    ManualSelectionDestinationErrorEvent::class, ClickInactiveManualSelectionDestinationDialogButtonEvent::class,
    ClickManualSelectionDestinationListDialogCloseButtonEvent::class, ClickDestinationWhitelistSelectedEvent::class,
    ClickMapMarkerAnimationFinishedEvent::class, ClickMapMarkerAnimationCanceledEvent::class, PoiSelectedEvent::class,
    DropoffSuggestionClickEvent::class, DropoffSuggestionManualSelectionClickEvent::class,
    MapMoveToDropoffSuggestionFinishedEvent::class, ClickMapMarkerEvent::class,
    PickupDropoffBottomStateChangedEvent::class, ClickSetOnMapEvent::class,
    DestinationAddressPlaceDetailsRequestSentEvent::class, AddressPlaceDetailsResponseEvent::class,
    ClickOriginAddressBubbleViewEvent::class, ClickDestinationAddressBubbleViewEvent::class,
    ClickExitAppDialogPositiveEvent::class, ClickExitAppDialogNegativeEvent::class,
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
/**
 * Handles events for the idle and address-editing screens. Each override takes the current state
 * and returns the next one, usually by mutating the current payload and building a state around
 * it.
 */
class IdleEventHandler(
    private val timeslotsUseCase: TimeslotsUseCase,
    private val extraPassengersRepository: ExtraPassengersRepository,
    private val drawerController: DrawerRouter,
    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository
) : BaseEventHandler(),
    StateEventHandler {

    // Swaps every origin field with its destination counterpart: address, input text, selected
    // suggestion, suggestion list, coordinates and marker. It then moves to a swap state carrying
    // the same payload object.
    override fun swapOriginAndDestination(
        state: State<*>,
        event: ClickSwapOriginAndDestinationEvent
    ): State<*> {
        // The payload is edited in place, so every origin field is copied into a local before
        // anything is overwritten. Without these copies the second half of each swap would write
        // back the destination value and both sides would end up equal.
        val payload = editAddressPayloadOf(state)
        // The target state depends on which field is being edited. A swap started from the origin
        // editor goes to SwapOriginToDestinationState; a swap from any other state goes to
        // SwapDestinationToOriginState.
        val nextStateToGo = if (state is EditOriginAddressState) {
            SwapOriginToDestinationState::class.java
        } else {
            SwapDestinationToOriginState::class.java
        }

        val originAddress = payload.originAddress
        val originAddressInputText = payload.getOriginAddressInputText()
        val selectedOriginSuggestion = payload.selectedOriginSuggestion
        val originAddressesSuggestions = payload.originAddressesSuggestions
        val originLatLng = payload.originLatLng
        // Read the origin marker now, because the call at 221 replaces it with the destination
        // marker.
        val originMarker = payload.getMarker(MarkerType.ORIGIN_MARKER)

        // Each pair swaps one field: origin takes the destination's current value, then
        // destination takes the saved origin copy. Keep every pair in this order. Reversing a pair
        // reads a value that was already overwritten.
        payload.originAddress = payload.getDestinationAddress()
        payload.setDestinationAddress(originAddress)
        payload.setOriginAddressInputText(payload.getDestinationAddressInputText())
        payload.setDestinationAddressInputText(originAddressInputText)
        payload.selectedOriginSuggestion = payload.selectedDestinationSuggestion
        payload.selectedDestinationSuggestion = selectedOriginSuggestion
        payload.originAddressesSuggestions = payload.getDestinationAddressesSuggestions()
        payload.setDestinationAddressesSuggestions(originAddressesSuggestions)
        payload.originLatLng = payload.getDestinationLatLng()
        payload.setDestinationLatLng(originLatLng);

        // Markers follow their addresses. If they stay behind, the map shows the old origin pin at
        // the new destination.
        payload.setMarker(MarkerType.ORIGIN_MARKER, payload.getMarker(MarkerType.DESTINATION_MARKER));
        payload.setMarker(MarkerType.DESTINATION_MARKER, originMarker);

        // The timeslots use case is given the origin after the swap, which is the former
        // destination location. Timeslots are then based on the new pickup point.
        timeslotsUseCase.updateOriginLatLng(payload.originLatLng)

        return stateMachine.buildState(
            State.builder(nextStateToGo)
                .setPayload(payload)
        )
    }

    // Stores the origin suggestions for one page of results for the search term, along with the
    // address type that was searched.
    override fun onOriginAddressSuggestionsResponse(
        state: State<*>,
        event: OriginAddressSuggestionsResponseEvent
    ): State<*> {
        val eventPayload = event.payload
        val currentPage = eventPayload.getPageNum()
        val pagesTotal = eventPayload.getPageTotal()
        val payload = editAddressPayloadOf(state)
        // The current page and total page count are passed through so the suggestion list knows
        // which page it holds.
        val originAddressesSuggestions = getSuggestionsForSearchTerm(
            state,
            eventPayload.searchTerm,
            eventPayload.addresses,
            eventPayload.pois,
            null,
            null,
            currentPage,
            pagesTotal
        )

        payload.originAddressesSuggestions = originAddressesSuggestions
        payload.searchAddressType = event.payload.addressType
        // The state class stays the same. setReuseLastState(false) makes the state machine build a
        // new state around the updated payload, so the new suggestions are shown.
        val nextStateToGo =
            if (state is EditOriginAddressState) EditOriginAddressState::class.java else state.javaClass
        return stateMachine.buildState(
            State.builder(nextStateToGo)
                .setPayload(payload).setReuseLastState(false)
        )
    }

    // This only marks that the active persona changed and rebuilds the current state class.
    // Whatever reacts to the flag reads it from the payload.
    override fun onActivePersonaChanged(
        state: State<*>,
        event: OnActivePersonaChangedEvent
    ): State<*> {
        val payload = getIdleStatePayload(state)
        payload.activePersonaChanged = true
        return buildState(state.javaClass, payload)
    }

    // Shown when the location button is pressed while GPS is off. Its positive and negative
    // buttons arrive as ClickIdleEnableLocationServicesDialogPositiveEvent and
    // ClickIdleEnableLocationServicesDialogNegativeEvent, which are both in this handler's event
    // list.
    override fun showLocationServicesDialog(
        state: State<*>,
        event: ClickIdleLocationButtonWithGpsTurnedOffEvent
    ): State<*> {
        val newPayload = getIdleStatePayload(state)
        // setCancelable(false) removes the back and outside-tap dismissal. The dialog can only
        // close through one of its two buttons, so one of the two dialog events is always
        // produced.
        val dialog = AlertDialogPayload.Builder()
            .setMessage(R.string.please_enable_location)
            .setPositiveButtonText(R.string.open_location_settings)
            .setNegativeButtonText(R.string.cancel)
            .setCancelable(false)
            .build()
        (newPayload as IPayloadWithAlertDialog).setAlertDialogPayload(dialog)
        return stateMachine.buildState(
            State.builder(IdleEnableLocationServicesDialogState::class.java)
                .setPayload(newPayload)
        )
    }

    // Dismissing the timeslots error dialog restores the state machine's previous state as is,
    // instead of building a new one.
    override fun returnToPreviousState(
        state: State<*>,
        event: ClickHomeTimeslotsErrorDialogOkEvent
    ): State<*> {
        return getStateMachine().previousState
    }

    // Closing the inactive-destination dialog returns to the state saved when manual selection
    // began. If no state was saved, it falls back to SetDestinationState.
    override fun onInactiveDestinationManualSelection(
        state: State<*>,
        event: ClickInactiveManualSelectionDestinationDialogButtonEvent
    ): State<*> {
        // The saved state is popped, so it is consumed here. A second call with nothing saved in
        // between takes the fallback branch.
        val previousSavedState =
            popSavedManualSelectionState()

        return if (previousSavedState != null) {
            // The state is rebuilt from the saved state's class with setReuseLastState(true), so
            // no new payload is set here.
            buildState(State.builder(previousSavedState.javaClass).setReuseLastState(true))
        } else {
            getStateMachine().buildState(
                State.builder(SetDestinationState::class.java).setReuseLastState(true)
            )
        }
    }

    // Origin suggestions that arrive with their details open SetOriginState on the idle payload.
    // setReuseLastState(false) makes the state machine build a new state around that payload.
    override fun openSetOriginState(
        state: State<*>,
        event: OriginSuggestionsWithDetailsEvent
    ): State<*> {
        return stateMachine.buildState(
            State.builder(SetOriginState::class.java).setPayload(getIdleStatePayload(state))
                .setReuseLastState(false)
        )
    }
}
