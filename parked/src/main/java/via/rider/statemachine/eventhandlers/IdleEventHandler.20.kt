package via.rider.statemachine.eventhandlers

import androidx.compose.runtime.internal.StabilityInferred
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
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
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.RequestingWavToggleInDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInOriginState
import via.rider.statemachine.states.idle.RequestingWavToggleInSetOnMapDestinationState
import via.rider.statemachine.states.idle.RequestingWavToggleInSetOnMapOriginState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler
import via.statemachine.exceptions.IllegalEventInStateException
import via.statemachine.exceptions.IllegalStatePayloadException

/**
 * Handles the idle-flow events listed in AutoEventHandler. Each handler takes the current state
 * and an event and returns the next state to move to.
 */
@StabilityInferred(parameters = 0)
@AutoEventHandler(
    events = [
        KeyboardVisibilityChangeEvent::class, ClickActivityBackButtonEvent::class,
        OriginSuggestionsWithDetailsEvent::class,
        DestinationSuggestionsWithDetailsEvent::class, ClickOriginSuggestionEvent::class,
        ClickDestinationSuggestionEvent::class, ClickSetOriginEvent::class,
        ClickOriginAddressViewEvent::class, ClickDestinationAddressViewEvent::class,
        MapMoveStartedEvent::class, MapMoveFinishedEvent::class,
        MapMoveCanceledEvent::class, ResetOriginEvent::class, ResetDestinationEvent::class,
        ClickClearOriginAddressInputEvent::class, OriginAddressSuggestionsResponseEvent::class,
        DestinationAddressSuggestionsResponseEvent::class,
        ClickClearDestinationAddressInputEvent::class, OriginAddressInputEditedEvent::class,
        DestinationAddressInputEditedEvent::class, ClickIdleAddPassengerEvent::class, ClickIdleRemovePassengerEvent::class,
        OriginAddressResponseEvent::class, DestinationGeocodeAddressResponseEvent::class,
        PaymentMethodClickedEvent::class, ProfileSwitcherClickedEvent::class,
        ChangePersonaRequestSent::class, ChangePersonaErrorEvent::class, PersonaChangeResponseEvent::class,
        MapReadyEvent::class,
        ClickIdleCurrentLocationButtonEvent::class, DeeplinkReceivedEvent::class,
        CameraInZoneChangedEvent::class, ManualSelectionOriginResponseEvent::class, ManualSelectionOriginErrorEvent::class,
        HomeTimeslotsErrorEvent::class, ClickInactiveManualSelectionOriginDialogButtonEvent::class,
        ClickManualSelectionOriginListDialogCloseButtonEvent::class, ClickOriginWhitelistSelectedEvent::class,
        ClickSetDestinationEvent::class, ManualSelectionDestinationResponseEvent::class, ManualSelectionDestinationErrorEvent::class,
        ClickInactiveManualSelectionDestinationDialogButtonEvent::class, ClickManualSelectionDestinationListDialogCloseButtonEvent::class,
        ClickDestinationWhitelistSelectedEvent::class, ClickMapMarkerAnimationFinishedEvent::class,
        ClickMapMarkerAnimationCanceledEvent::class, PoiSelectedEvent::class,
        DropoffSuggestionClickEvent::class, DropoffSuggestionManualSelectionClickEvent::class,
        MapMoveToDropoffSuggestionFinishedEvent::class, ClickMapMarkerEvent::class, PickupDropoffBottomStateChangedEvent::class,
        ClickSetOnMapEvent::class, DestinationAddressPlaceDetailsRequestSentEvent::class, AddressPlaceDetailsResponseEvent::class,
        ClickOriginAddressBubbleViewEvent::class, ClickDestinationAddressBubbleViewEvent::class, ClickExitAppDialogPositiveEvent::class,
        ClickExitAppDialogNegativeEvent::class, ClickIdleChangePlusOneTypesDoneEvent::class, IdlePlusOneTypesErrorEvent::class,
        ClickSwapOriginAndDestinationEvent::class, SwapOriginAndDestinationFinishedEvent::class,
        OnActivePersonaChangedEvent::class, ClickOriginOutOfZoneButtonEvent::class, ClickDestinationOutOfZoneButtonEvent::class,
        ClickAddDestinationSuggestionToFavoriteEvent::class,
        ClickAddOriginSuggestionToFavoriteEvent::class, AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class, AddedFavoriteFinishedEvent::class, ClickToolbarWavButtonEvent::class,
        ClickPositiveWavConfirmationEvent::class, ClickNegativeWavConfirmationEvent::class, WavToggleUpdateResponseEvent::class,
        WavToggleUpdateErrorEvent::class, ClickIdleLocationButtonWithGpsTurnedOffEvent::class, ClickIdleEnableLocationServicesDialogPositiveEvent::class,
        ClickHomeTimeslotsErrorDialogOkEvent::class, ClickIdleEnableLocationServicesDialogNegativeEvent::class,
        PickupDropoffBottomStateInitEvent::class, ClickDismissPoiSelectionAnimationFinishedEvent::class,
        ClickDismissPoiSelectionAnimationCanceledEvent::class, ShowOriginManualSelectionBeforeProposalEvent::class,
        UpdatedPermittedAreasInEditOriginAddressEvent::class, UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent::class,
        UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class, ClickRefreshEmailVerificationEvent::class,
        ClickRefreshEmailVerificationFinishedEvent::class, ClickSearchDestinationAddressViewEvent::class,
        RefreshViewModelsFromLegacyEvent::class, ClickShowLineDetailsEvent::class, ClickCloseLineDetailsEvent::class,
        LegacyResetDropoffEvent::class, LegacyResetPickupEvent::class, NewPoiPageEvent::class,
    ]
)
class IdleEventHandler(private val servicePolygonUseCase: ServicePolygonUseCase) : BaseEventHandler(),
        StateEventHandler {

    companion object {
        /**
         * The key is the handler's fully qualified name, so it stays apart from keys other code
         * saves previous states under. The same key must be used wherever the state before the WAV
         * prompt is saved.
         */
        private const val WAV_TOGGLE_SAVED_STATE_KEY =
            "via.rider.statemachine.eventhandlers.IdleEventHandler.WAV_TOGGLE_SAVED_STATE_KEY"
    }

    // Appends a new page of POIs to the suggestion list of the address being edited, then rebuilds
    // the same state class with the updated payload.
    override fun onNewPoiPage(state: State<*>, event: NewPoiPageEvent): State<*> {
        // The payload is checked before the state type, so a wrong payload throws
        // IllegalStatePayloadException even in a state that would otherwise throw
        // IllegalEventInStateException.
        val payload: EditIdleAddressStatePayload =  (state.payload as? EditIdleAddressStatePayload) ?: throw IllegalStatePayloadException(
            state::class.java,
            state.payload,
            "Payload doesn't match what we need",
        )
        val pois = event.payload
        // Mapped once up front, because either branch inserts the same suggestions.
        val poisAsSuggestions = mapPoisToSuggestions(pois)
        // Only the two edit-address states accept a new POI page. Any other state throws rather
        // than ignoring the event.
        when (state) {
            is EditOriginAddressState -> {
                // toMutableList gives a new list, so the insert below never changes the list the
                // payload held until it is reassigned.
                val originAddressesSuggestions: MutableList<SerializableSuggestion> =
                    payload.originAddressesSuggestions.toMutableList()
                // Stays -1 when the list holds no POI element, which makes the insert index 0 and
                // puts the page at the front. An empty list is handled the same way.
                var startingPosition = -1
                // Append the new page right after the last POI element already in the list
                val reverseIterator: MutableListIterator<SerializableSuggestion> = originAddressesSuggestions.listIterator(originAddressesSuggestions.size)
                // Scans backwards and stops at the first POI element met, which is the last one in
                // the list.
                while (reverseIterator.hasPrevious()) {
                    if (reverseIterator.previous().suggestionType == SuggestionType.SUGGESTION_TYPE_POI_ELEMENT) {
                        // Right after previous(), nextIndex() equals the index of the element just
                        // returned, so this is the position of that last POI.
                        startingPosition = reverseIterator.nextIndex()
                        break
                    }
                }
                // Inserts after the last POI so that non-POI suggestions following the POI block
                // keep their place. For [A, P0, P1, B] the last POI is at 2, and a page [P2, P3]
                // gives [A, P0, P1, P2, P3, B].
                originAddressesSuggestions.addAll(startingPosition + 1, poisAsSuggestions)
                payload.originAddressesSuggestions = originAddressesSuggestions
                // Advanced once per appended page. The keyboard is closed so the enlarged list is
                // visible.
                payload.poiPageIndex++
                payload.keyboardOpen = false
                // Same state class, new payload: the flow stays in origin editing and only the
                // list and flags change.
                val newState: State<*> = stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
                return newState
            }
            is EditDestinationAddressState -> {
                // Same steps as the origin branch, applied to the destination suggestions.
                val destinationAddressesSuggestions: MutableList<SerializableSuggestion> =
                    payload.destinationAddressesSuggestions.toMutableList()
                // -1 when no POI element exists, so the page goes to index 0.
                var startingPosition = -1
                // Append the new page right after the last POI element already in the list
                val reverseIterator: MutableListIterator<SerializableSuggestion> = destinationAddressesSuggestions.listIterator(destinationAddressesSuggestions.size)
                while (reverseIterator.hasPrevious()) {
                    if (reverseIterator.previous().suggestionType == SuggestionType.SUGGESTION_TYPE_POI_ELEMENT) {
                        // Index of the last POI element in the list, read right after previous().
                        startingPosition = reverseIterator.nextIndex()
                        break
                    }
                }
                // New POIs go directly after the existing POI block, before any trailing non-POI
                // suggestions.
                destinationAddressesSuggestions.addAll(startingPosition + 1, poisAsSuggestions)
                payload.destinationAddressesSuggestions = destinationAddressesSuggestions
                // One increment per page, matching the origin branch. The keyboard is closed as
                // well.
                payload.poiPageIndex++
                payload.keyboardOpen = false
                val newState: State<*> = stateMachine.buildState(State.builder(state.javaClass).setPayload(payload))
                return newState
            }
            else -> throw IllegalEventInStateException(state, event, "Not handling this event for this state")
        }
    }

    // After the WAV prompt is confirmed, picks the requesting-WAV state matching the state saved
    // before the prompt, so the flow can return to that screen.
    override fun onPositiveWavConfirmation(state: State<*>, event: ClickPositiveWavConfirmationEvent): State<*> {
        val payload: IdleStatePayload = payloadOf(state)
        // May yield null when nothing was saved under the key. Null, like any unlisted state type,
        // falls to the origin variant.
        val savedPreviousState = stateMachine.getSavedPreviousStateByKey(WAV_TOGGLE_SAVED_STATE_KEY)
        return when (savedPreviousState) {
            is SetOnMapOriginState -> buildState(RequestingWavToggleInSetOnMapOriginState::class.java, payload)
            is SetOnMapDestinationState -> buildState(RequestingWavToggleInSetOnMapDestinationState::class.java, payload)
            is SetDestinationState -> buildState(RequestingWavToggleInDestinationState::class.java, payload)
            else -> buildState(RequestingWavToggleInOriginState::class.java, payload)
        }
    }

    // Persona change handling is delegated. The helper gets the state machine, the current state
    // and its idle payload, and decides the next state.
    override fun onChangePersonaRequestSent(state: State<*>, event: ChangePersonaRequestSent): State<*> {
        val handler = PersonaChangeRequestHandler(stateMachine, state, payloadOf(state))
        return handler.handle(event)
    }
}
