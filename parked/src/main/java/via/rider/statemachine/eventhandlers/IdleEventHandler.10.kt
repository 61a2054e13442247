package via.rider.statemachine.eventhandlers

import android.text.TextUtils
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.infra.utils.ListUtils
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
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.WavToggleConfirmationDialogState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.SetOriginLastKnownLocationState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.statemachine.states.proposal.ProposalState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.statemachine.State
import via.statemachine.StateInterface
import via.statemachine.annotations.AutoEventHandler

/**
 * The overrides below take the name of an event class in this list, minus the Event suffix.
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
            NewPoiPageEvent::class,
        ]
)
/**
 * Event handler for the idle flow. It builds the next state from the current state's payload for
 * each event in the list above.
 */
class IdleEventHandler(private val serviceAreaUseCase: ServiceAreaUseCase,
                       private val timeslotsUseCase: TimeslotsUseCase) : BaseEventHandler(), StateEventHandler {
    companion object Companion {
        /**
         * Throws IllegalStateException, with the state's text, when the payload is not an
         * IdleStatePayload. The caller gets a newly constructed payload rather than the state's
         * own instance.
         */
        private fun State<*>.getIdleStatePayload(): IdleStatePayload {
            val originalPayload = payload as? IdleStatePayload ?: throw IllegalStateException(this.toString())
            return getIdleStatePayload(originalPayload)
        }

        private fun getIdleStatePayload(payload: IdleStatePayload): IdleStatePayload {
            return IdleStatePayload(payload)
        }

        /**
         * Key for the state saved before the WAV confirmation. It is read back by the negative
         * confirmation handler below.
         */
        private const val WAV_TOGGLE_SAVED_STATE_KEY = "via.rider.statemachine.eventhandlers.IdleEventHandler.WAV_TOGGLE_SAVED_STATE_KEY"
    }

    // Handles a bottom sheet state change for any idle-family state. Preschedule and proposal
    // states pass through untouched. Otherwise the sheet state is applied and the state either
    // keeps its class or, when the sheet expands, moves into an edit-address state.
    override fun handlePickupDropoffBottomStateChanged(state: State<*>, event: PickupDropoffBottomStateChangedEvent): State<*> {
        // The cast only fixes the type for the builder. stateClass may later be replaced by an
        // edit-state class when the sheet expands.
        @Suppress("UNCHECKED_CAST")
        var stateClass = state.javaClass as Class<out IdleState<*>?>
        // This runs before the preschedule/proposal check, so those states must also carry an
        // IdleStatePayload or this throws.
        val idleStatePayload = state.getIdleStatePayload()
        if (state is PrescheduleState || state is ProposalState) {
            // The same instance is returned; no new state is built.
            return state
        }
        // An unchanged sheet state rebuilds the same class with the state's original payload, so
        // the payload built above is discarded.
        if (idleStatePayload.corePayload.bottomSheetState == event.payload) {
            return stateMachine.buildState(State.builder(stateClass).setPayload(state.payload))
        }
        // Assigned before the dragging and collapsed checks below, which read this payload.
        idleStatePayload.bottomSheetState = event.payload
        // While dragging, the class never changes. Edit states keep their edit payload; other
        // states get the updated idle payload.
        if (idleStatePayload.isBottomSheetDragging) {
            val editAddressStatePayload = if (state is EditIdleAddressStateInterface) {
                state.editAddressPayloadOf()
            } else {
                idleStatePayload
            }
            return stateMachine.buildState(State.builder(stateClass).setPayload(editAddressStatePayload))
        } else {
            // The inverse of the destination-first setting. It is passed to every idle transition
            // here and decides the edit target when expanding.
            val pickupFirst = !getManagers().settingsManager.isDestinationFirst()
            // Collapsing leaves set-on-map states in their own class. Other states go through
            // buildIdleStateTransition.
            if (idleStatePayload.isBottomSheetCollapsed) {
                if (state is SetOnMapInterface) {
                    return stateMachine.buildState(State.builder(stateClass).setPayload(idleStatePayload))
                } else {
                    // With no origin yet, the last known location becomes the origin and the
                    // destination is cleared. Both edit states are dropped from history so a later
                    // expand cannot restore their stale payloads through the history lookup below.
                    if (idleStatePayload.originLatLng == null) {
                        idleStatePayload.originLatLng = getLastKnownLatLng()
                        idleStatePayload.destinationLatLng = null
                        idleStatePayload.destinationAddress = null
                        // Timeslots follow the newly assumed origin so they match the payload
                        // being built.
                        timeslotsUseCase.updateLocation(getLastKnownLatLng())
                        stateMachine.removeStateFromHistoryByClassType(EditOriginAddressState::class.java)
                        stateMachine.removeStateFromHistoryByClassType(EditDestinationAddressState::class.java)
                        // Routes the transition through SetOriginLastKnownLocationState, since the
                        // origin was just filled from the last known location.
                        return buildIdleStateTransition(idleStatePayload, pickupFirst, SetOriginLastKnownLocationState::class.java, false)
                    } else {
                        // The origin already exists, so no intermediate state class is requested.
                        return buildIdleStateTransition(idleStatePayload, pickupFirst, null, false)
                    }
                }
            } else {
                // Expanding also leaves set-on-map states in their own class with the updated
                // payload.
                if (state is SetOnMapInterface) {
                    return stateMachine.buildState(State.builder(stateClass).setPayload(idleStatePayload))
                } else {
                    // Values taken from the current state before a history payload may replace the
                    // working payload.
                    val oldEditAddressPayload = state.editAddressPayloadOf()
                    val oldCorePayload = oldEditAddressPayload.corePayload
                    val oldInZone = oldEditAddressPayload.isInZone
                    // A state that is not already editing picks its edit target here. Destination
                    // is chosen only when the destination-first setting is on and the state is in
                    // zone. For example, destination-first but out of zone still opens
                    // EditOriginAddressState.
                    if (state !is EditDestinationAddressState && state !is EditOriginAddressState) {
                        stateClass = if (!pickupFirst && oldInZone) {
                            EditDestinationAddressState::class.java
                        } else {
                            EditOriginAddressState::class.java
                        }
                    }
                    var editAddressStatePayload = oldEditAddressPayload
                    // A state of this class kept in history brings back its own payload
                    (stateMachine.getStateInHistoryByClassType(stateClass) as EditIdleAddressStateInterface?)?.also { edit ->
                        editAddressStatePayload = edit.statePayload as EditIdleAddressStatePayload
                        // The restored payload keeps its own edit fields but takes the current
                        // core payload instead of the one stored with it. The object changed here
                        // is the one the history state holds.
                        editAddressStatePayload.corePayload = oldCorePayload
                    }
                    // The sheet state and in-zone flag of the current state win over any values
                    // the restored payload carried.
                    editAddressStatePayload.bottomSheetState = event.payload
                    editAddressStatePayload.isInZone = oldInZone
                    //Called when the BottomSheetState changes. Predefined suggestions are only created when none exist or the input text is empty
                    if (stateClass == EditDestinationAddressState::class.java && (ListUtils.isEmpty(editAddressStatePayload.destinationAddressesSuggestions) || TextUtils.isEmpty(editAddressStatePayload.destinationAddressInputText))) {
                        editAddressStatePayload.destinationAddressesSuggestions = getPredefinedSuggestions(true, state.corePayloadOf())
                    } else if (ListUtils.isEmpty(editAddressStatePayload.originAddressesSuggestions) || TextUtils.isEmpty(editAddressStatePayload.originAddressInputText)) {
                        editAddressStatePayload.originAddressesSuggestions = getPredefinedSuggestions(false, state.corePayloadOf())
                    }
                    return stateMachine.buildState(State.builder(stateClass).setPayload(editAddressStatePayload))
                }
            }
        }
    }

    // Marks the destination suggestion matching the favorite's description. It always lands in
    // EditDestinationAddressState, whatever state the response arrived in.
    override fun handleAddDestinationToFavoriteAddressPlaceDetailsResponse(state: State<*>, event: AddDestinationToFavoriteAddressPlaceDetailsResponseEvent): State<*> {
        val editAddressStatePayload = state.editAddressPayloadOf()
        // Only destination suggestions are searched; origin suggestions are left as they are.
        markSuggestionAddedToFavorite(event.payload.serializableFavorite.desc, editAddressStatePayload.destinationAddressesSuggestions)
        return stateMachine.buildState(State.builder(EditDestinationAddressState::class.java).setPayload(editAddressStatePayload))
    }

    // Returns to the state saved under WAV_TOGGLE_SAVED_STATE_KEY. Popping removes it, so a
    // repeated negative click finds nothing saved. With nothing saved, it builds
    // WavToggleConfirmationDialogState from the current idle payload, which throws when that
    // payload is not an IdleStatePayload.
    override fun handleClickNegativeWavConfirmation(state: State<*>, event: ClickNegativeWavConfirmationEvent): State<*> {
        return stateMachine.popSavedPreviousStateByKey(WAV_TOGGLE_SAVED_STATE_KEY)?.let { savedState ->
            @Suppress("UNCHECKED_CAST")
            buildState(savedState.javaClass as Class<State<StateInterface>>, savedState.payload)
        } ?: buildState(WavToggleConfirmationDialogState::class.java, state.getIdleStatePayload())
    }
}
