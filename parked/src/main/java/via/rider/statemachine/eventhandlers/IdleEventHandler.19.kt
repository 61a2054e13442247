package via.rider.statemachine.eventhandlers

import com.google.android.gms.maps.model.CameraPosition
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.utils.ObjectUtils
import via.rider.managers.HeartBeatManagerKT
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
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.map.WaitingForMapMovingToPreviousOriginLocationState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressAutoCompleteState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginAfterDestinationSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

// This excerpt shows part of the IdleEventHandler class: the handlers for address input edits,
// legacy resets, map movement and responses for adding an origin address to favorites.
// Members it uses, declared elsewhere in the class:
//   private fun markSuggestionAddedToFavorite(desc: String, suggestions: List<SerializableSuggestion>)
//   private fun editAddressPayloadOf(state: State<*>): EditIdleAddressStatePayload
//   private fun resetOrigin(state: State<*>, flag: Boolean): State<*>
//   private fun resetDestination(state: State<*>): State<*>
//   companion object: private fun getIdleStatePayload(state: State<*>): IdleStatePayload
@AutoEventHandler(
    events = [
        //activity
        KeyboardVisibilityChangeEvent::class,
        ClickActivityBackButtonEvent::class,

        //suggestion
        OriginSuggestionsWithDetailsEvent::class,
        DestinationSuggestionsWithDetailsEvent::class,
        ClickOriginSuggestionEvent::class,
        ClickDestinationSuggestionEvent::class,

        // suggestions
        ClickSetOriginEvent::class,
        ClickOriginAddressViewEvent::class,
        ClickDestinationAddressViewEvent::class,

        //map
        MapMoveStartedEvent::class,
        MapMoveFinishedEvent::class,
        MapMoveCanceledEvent::class,
        ResetOriginEvent::class,
        ResetDestinationEvent::class,

        //auto-complete
        ClickClearOriginAddressInputEvent::class,
        OriginAddressSuggestionsResponseEvent::class,
        DestinationAddressSuggestionsResponseEvent::class,

        ClickClearDestinationAddressInputEvent::class,

        //edit text
        OriginAddressInputEditedEvent::class,
        DestinationAddressInputEditedEvent::class,
        ClickIdleAddPassengerEvent::class,
        ClickIdleRemovePassengerEvent::class,
        OriginAddressResponseEvent::class,
        DestinationGeocodeAddressResponseEvent::class,

        //payment method
        PaymentMethodClickedEvent::class,
        ProfileSwitcherClickedEvent::class,
        ChangePersonaRequestSent::class,
        ChangePersonaErrorEvent::class,
        PersonaChangeResponseEvent::class,

        MapReadyEvent::class,
        ClickIdleCurrentLocationButtonEvent::class,

        DeeplinkReceivedEvent::class,

        CameraInZoneChangedEvent::class,

        // manual selection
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

        //map marker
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

        // add suggestion to favorite
        ClickAddDestinationSuggestionToFavoriteEvent::class,
        ClickAddOriginSuggestionToFavoriteEvent::class,

        AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddedFavoriteFinishedEvent::class,

        //wav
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

        //DropoffMapMarkerAnimation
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
 * This handler takes the idle-screen events listed in the annotation. Each handler returns the
 * next state built through stateMachine, or the current state when the event does not apply. Extra
 * passengers and the heartbeat manager are used only by the legacy reset handlers shown here.
 */
class IdleEventHandler(
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val extraPassengersRepository: ExtraPassengersRepository,
    private val heartBeatManager: HeartBeatManagerKT,
) : BaseEventHandler(), StateEventHandler {

    //region Edit Text

    override fun onOriginAddressInputEdited(
        state: State<*>,
        event: OriginAddressInputEditedEvent,
    ): State<*> {
        // The typed text goes into the edit payload before the transition, so the autocomplete
        // request state receives the current input.
        val payload = editAddressPayloadOf(state)
        payload.originAddressInputText = event.payload
        // Every edit builds a new autocomplete state without reusing the last one, including edits
        // that arrive while a request is already pending.
        return stateMachine.buildState(
            State.builder(RequestingOriginAddressAutoCompleteState::class.java)
                .setPayload(payload)
                .setReuseLastState(false)
        )
    }


    //endregion Edit text

    //region idle address subState handling
    override fun onLegacyResetPickup(
        state: State<*>,
        event: LegacyResetPickupEvent?,
    ): State<*> {

        // Only when the heartbeat manager asks for an address reset are the extra passengers
        // cleared and both edit states removed from history. Both edit states go, not just the
        // origin one, so neither stale edit screen can be brought back from history.
        if (heartBeatManager.shouldResetAddressState()) {
            extraPassengersRepository.clear()
            stateMachine.removeStateFromHistoryByClassType(EditOriginAddressState::class.java)
            stateMachine.removeStateFromHistoryByClassType(EditDestinationAddressState::class.java)
        }

        // The origin is reset whether or not the heartbeat check passed. The event is never read,
        // so a null event is accepted.
        return resetOrigin(state, true)
    }

    override fun onMapMoveStarted(state: State<*>, event: MapMoveStartedEvent): State<*> {
        // The payload is cast without a check, so an event whose payload is not a CameraPosition
        // throws ClassCastException here instead of falling through to the else branch.
        val cameraPosition = event.payload as CameraPosition

        // Only the camera target's latitude and longitude are kept; zoom, tilt and bearing are
        // dropped.
        val latLng = ViaLatLng(
            cameraPosition.target.latitude,
            cameraPosition.target.longitude
        )

        // The camera target is written to the payload before the branch is chosen. Each moving
        // state built below therefore starts with the location where the move began.
        val payload = getIdleStatePayload(state)
        payload.currentMapLocation = latLng
        return when {
            // This check comes first and matches any instance, subclasses included. Every branch
            // below compares the exact class, so a subclass of those states goes to else rather
            // than to its parent's moving state.
            ObjectUtils.isInstanceOfAny(
                state,
                WaitingForMapMovingToPreviousOriginLocationState::class.java
            ) -> {
                // While waiting for the map to return to the previous origin, a move start keeps
                // the machine in the waiting state and only swaps in the payload with the new
                // camera location.
                val builder = State.builder(WaitingForMapMovingToPreviousOriginLocationState::class.java)
                    .setReuseLastState(false).setPayload(payload)
                stateMachine.buildState(builder)
            }

            // Setting, editing and requesting place details for the origin all lead to the same
            // origin moving state. The destination group below does the same for the destination.
            state::class.java == SetOriginState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOriginMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == EditOriginAddressState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOriginMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == RequestingOriginAddressPlaceDetailsState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOriginMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == SetDestinationState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetDestinationMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == EditDestinationAddressState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetDestinationMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            state::class.java == RequestingDestinationAddressPlaceDetailsState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetDestinationMapMovingState::class.java).setReuseLastState(false)
                        .setPayload(payload)
                )
            }

            // Both set-on-map destination variants go to one moving state, so the difference
            // between them is not carried into it by this handler.
            state::class.java == SetOnMapDestinationState::class.java || state::class.java == SetOnMapDestinationAfterOriginSetState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOnMapDestinationMapMovingState::class.java)
                        .setReuseLastState(false).setPayload(payload)
                )
            }

            // Both set-on-map origin variants likewise share one moving state.
            state::class.java == SetOnMapOriginState::class.java || state::class.java == SetOnMapOriginAfterDestinationSetState::class.java -> {
                stateMachine.buildState(
                    State.builder(SetOnMapOriginMapMovingState::class.java)
                        .setReuseLastState(false).setPayload(payload)
                )
            }

            else -> {
                // States not listed above do not react to a map move, and the machine's current
                // state is returned unchanged. The payload was still written above.
                stateMachine.state
            }
        }
    }

    override fun onLegacyResetDropoff(
        state: State<*>,
        event: LegacyResetDropoffEvent?,
    ): State<*> {

        // This matches the pickup reset: both edit states are dropped from history even though
        // only the destination is reset.
        if (heartBeatManager.shouldResetAddressState()) {
            extraPassengersRepository.clear()
            stateMachine.removeStateFromHistoryByClassType(EditOriginAddressState::class.java)
            stateMachine.removeStateFromHistoryByClassType(EditDestinationAddressState::class.java)
        }

        // The destination is reset whether or not the heartbeat check passed. The event is unused
        // and may be null.
        return resetDestination(state)
    }


    override fun onAddOriginToFavoritePlaceDetailsResponse(
        state: State<*>,
        event: AddOriginToFavoriteAddressPlaceDetailsResponseEvent,
    ): State<*> {
        // The origin suggestion list in the edit payload is searched by the favorite's
        // description. The matching entry is flagged there so the edit screen shows it as a
        // favorite.
        val payload = editAddressPayloadOf(state)
        markSuggestionAddedToFavorite(
            event.payload.serializableFavorite.desc,
            payload.originAddressesSuggestions
        )
        // The handler returns to the origin edit state with the updated suggestions. It does not
        // set reuse-last-state, so the builder's default applies.
        return stateMachine.buildState(
            State.builder(EditOriginAddressState::class.java).setPayload(payload)
        )
    }

}
