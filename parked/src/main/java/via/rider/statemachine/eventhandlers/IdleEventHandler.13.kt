package via.rider.statemachine.eventhandlers

import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.infra.utils.ObjectUtils
import via.rider.model.AddressEntity
import via.rider.model.RequestedPickupDropoffEvent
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
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.RequestingAddDestinationSuggestionToFavoriteAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressAutoCompleteState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationSelectedState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

/**
 * Every override below takes one of these event classes as its event parameter.
 */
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
 * Handles the idle-flow events declared above. Each method returns the next state, or the given
 * state when the event does not apply to it.
 */
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val timeslotsUseCase: TimeslotsUseCase
) : BaseEventHandler(), StateEventHandler {
    
    
    
    // Editing switches sides after a swap. Coming from origin editing leads to destination
    // editing, and any other previous state, destination editing included, leads to origin
    // editing. The current edit payload is carried over as is.
    override fun handleSwapOriginAndDestinationFinished(state: State<*>, event: SwapOriginAndDestinationFinishedEvent): State<*> {
        return stateMachine.buildState(
            State.builder(
                when(stateMachine.previousState) {
                    is EditOriginAddressState -> EditDestinationAddressState::class.java
                    else -> EditOriginAddressState::class.java
                }
            ).setPayload(
                state.editAddressPayloadOf()
            )
        )
    }

    // This returns stateMachine.previousDifferentState, while returnToPreviousState below returns
    // stateMachine.previousState.
    override fun returnToPreviousDifferentState(state: State<*>, event: ClickIdleEnableLocationServicesDialogNegativeEvent): State<*> {
        return stateMachine.previousDifferentState
    }

    override fun returnToPreviousState(state: State<*>, event: ClickExitAppDialogNegativeEvent): State<*> {
        return stateMachine.previousState
    }

    // This only acts while destination place details are being requested; the chosen suggestion
    // then becomes the destination address.
    override fun onDestinationPlaceDetailsRequestSent(state: State<*>, event: DestinationAddressPlaceDetailsRequestSentEvent): State<*> {
        val payload = Companion.idleStatePayloadOf(state)
        
        when (state) {
                is RequestingDestinationAddressPlaceDetailsState -> {
                    // The destination is built from the selected suggestion's favorite name alone.
                    // The cast throws ClassCastException if this state carries any other payload
                    // type.
                    payload.corePayload.destinationAddress = AddressEntity(((state.statePayload as EditIdleAddressStatePayload).selectedDestinationSuggestion.serializableFavorite.name))
                    // With no origin yet, the flow moves to origin editing; once an origin exists
                    // it stays in destination editing with the new destination.
                    return when (payload.corePayload.originAddress) {
                        null -> {
                            buildState(EditOriginAddressState::class.java, payload)
                        }
                        else -> {
                            buildState(EditDestinationAddressState::class.java, payload)
                        }
                    }
                }
            }
        // Any state other than RequestingDestinationAddressPlaceDetailsState ignores this event
        // and is returned unchanged.
        return state
    }

    // Sets the destination from a map click. Destinations inside a polygon that needs manual
    // selection branch off to that selection, and all others continue the idle flow.
    override fun onClickSetDestination(state: State<*>, event: ClickSetDestinationEvent): State<*> {

        val payload = Companion.idleStatePayloadOf(state).apply {
            
            // This is set before the polygon lookup, so both branches see the clicked coordinates
            // in the payload.
            destinationLatLng = event.payload
            
        
        }

        // A non-null result is a polygon in which the clicked destination needs a manual
        // selection; null takes the plain path.
        val destinationPolygon = servicePolygonUseCase(event.payload.googleStyleLatLng)

        // Both branches below change this analytics event and push it back, so the context
        // reflects the outcome of this click.
        val requestEvent = RequestedPickupDropoffEvent.getFromAnalyticsContext()

        return when(destinationPolygon) {

            null -> {
                requestEvent.originPolygon = ObjectUtils.resolveOrNull { findDestinationPolygon(
             
                    event
                )
                }
                requestEvent.pushToAnalyticsContext()
                
                // createDestinationPayload is called again with the same arguments in each branch
                // below. Without an origin the flow goes to origin editing; otherwise the
                // destination is shown as chosen on the map. The casts throw if the built state is
                // not an IdleState.
                if (Companion.createDestinationPayload(state, null, event.payload).originAddress == null) {
                    buildState(EditOriginAddressState::class.java, Companion.createDestinationPayload(state, null, event.payload)) as IdleState<*>
                } else {
                    buildState(SetOnMapDestinationSelectedState::class.java, Companion.createDestinationPayload(state, null, event.payload)) as IdleState<*>
                }
                
            }

            else -> {

                // The destination lies in a polygon that needs a manual selection; keep the state to return to
                if (state !is MapMovingStateInterface) {
                    // The key string must match the one used wherever this saved state is read
                    // back. Map-moving states are not saved here.
                    stateMachine.savePreviousState("via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY", state)
                }
                
                // This relies on destinationLatLng having been set from the event above, so the
                // map location becomes the clicked point.
                payload.currentMapLocation = payload.destinationLatLng
                payload.destinationManuallySelectedPolygon = destinationPolygon

                requestEvent.destinationPolygon = destinationPolygon

              // Airport polygons are reported as "airport"; every other manual-selection polygon
              // is reported as "manual_selection".
              requestEvent.setDropoffTypeInType(
                  if (destinationPolygon.isAirport) "airport"
                  else "manual_selection"
              )
                
              // The push comes after the polygon and dropoff type are set, so the pushed event
              // carries both.
              requestEvent.pushToAnalyticsContext()
                
                // The next state class comes from getManualSelectionDestinationStateClass. Its
                // payload carries the chosen polygon and the moved map location.
                stateMachine.buildState(State.builder(
                    getManualSelectionDestinationStateClass()
                ).setPayload(payload))

            }
        }
    }

    // The typed text is stored on the edit payload before the request state is built, so that
    // state sees the latest input.
    override fun onDestinationAddressInputEdited(state: State<*>, event: DestinationAddressInputEditedEvent): State<*> =
        state.editAddressPayloadOf().apply {
            destinationAddressInputText = event.payload

        }.run {
            // Each edit asks for a new autocomplete request state instead of reusing the last one,
            // so repeated edits are not collapsed into an earlier state.
            stateMachine.buildState(State.builder(RequestingDestinationAddressAutoCompleteState::class.java)
                .setPayload(this)
                .setReuseLastState(false)
            )
        }

    // Adding a destination suggestion to favorites always leads to a fresh place-details request
    // state for that suggestion.
    override fun onClickAddDestinationSuggestionToFavorite(state: State<*>, event: ClickAddDestinationSuggestionToFavoriteEvent): State<*> =
        state.editAddressPayloadOf(

        ).run {
            // run returns the result of setAddToFavoriteSuggestion, not its receiver, so whatever
            // that call returns becomes the payload of the next state.
            setAddToFavoriteSuggestion(event.payload)
        }.let { payload ->
            stateMachine.buildState(State.builder(RequestingAddDestinationSuggestionToFavoriteAddressPlaceDetailsState::class.java)
                .setPayload(payload)
                .setReuseLastState(false)
            )

        }


    
}
