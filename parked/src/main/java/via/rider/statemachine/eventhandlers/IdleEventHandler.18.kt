package via.rider.statemachine.eventhandlers

import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.infra.R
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
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesState
import via.rider.statemachine.states.idle.IdleExitAppDialogState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOnMapDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressBackPressedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressBackPressedState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.interfaces.IdlePublicTransportationLineDetailsInterface
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.smvvm.payload.AlertDialogPayload
import via.smvvm.payload.IPayloadWithAlertDialog
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

/**
 * Each event class listed here is one this handler declares it handles. An event needs to be in
 * this list as well as having a handler method.
 */
@AutoEventHandler(
    events = [
        KeyboardVisibilityChangeEvent::class,
        ClickActivityBackButtonEvent::class,
        // Origin Events
        OriginSuggestionsWithDetailsEvent::class,
        DestinationSuggestionsWithDetailsEvent::class,
        ClickOriginSuggestionEvent::class,
        ClickDestinationSuggestionEvent::class,
        ClickSetOriginEvent::class,
        ClickOriginAddressViewEvent::class,
        ClickDestinationAddressViewEvent::class,
        // Map events
        MapMoveStartedEvent::class,
        MapMoveFinishedEvent::class,
        MapMoveCanceledEvent::class,
        // EditOrigin events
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
        // Click Events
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
 * This class handles the events listed in the annotation above. Each handler takes the current
 * state and the event and returns the state to move to, which can be the same state.
 */
class IdleEventHandler(
        private val servicePolygonUseCase: ServicePolygonUseCase,
        private val serviceAreaUseCase: ServiceAreaUseCase,
        private val timeslotsUseCase: TimeslotsUseCase,
        private val extraPassengersRepository: ExtraPassengersRepository,
        private val drawerController: DrawerRouter,
        private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository
) : BaseEventHandler(), StateEventHandler {

    // This maps the back button to a target state for each idle sub-state. Each branch returns the
    // state to enter, or the input state when back has no effect.
    override fun handleClickActivityBackButton(
        state: State<*>,
        event: ClickActivityBackButtonEvent
    ): State<*> {
        // The first matching branch wins, so the order matters for any state that would match more
        // than one check. States not matched here are returned unchanged, which makes back a no-op
        // for them.
        return when {
            // This checks the exact class, not "is", so a subclass of SetOriginState or
            // SetDestinationState skips the exit dialog and falls through to the later branches.
            state.javaClass == SetOriginState::class.java || state.javaClass == SetDestinationState::class.java -> {
                // alert exit dialog to close app
                (getIdleStatePayload(state) as IPayloadWithAlertDialog).apply {
                    // Because the dialog is not cancelable, it cannot be dismissed without
                    // pressing yes or no.
                    alertDialogPayload = AlertDialogPayload.Builder()
                        .setMessage(com.ridewithvia.lou.saintlouis.R.string.wish_to_exit)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no)
                        .setCancelable(false)
                        .build()
                }.let {
                    stateMachine.buildState(
                        State.builder(IdleExitAppDialogState::class.java).setPayload(it)
                    )
                }
            }

            state is EditOriginAddressState || state is EditDestinationAddressState -> {
                // Both edit states follow the flow setting, not which field is being edited.
                // Outside the destination-first flow, back from either one goes to
                // EditOriginAddressBackPressedState with the edit payload and the last state
                // reused. In the destination-first flow, both go to
                // EditDestinationAddressBackPressedState.
                if (!repositories.settingsManager.isDestinationFirstFlow()) {
                    stateMachine.buildState(
                        State.builder(EditOriginAddressBackPressedState::class.java)
                            .setPayload(editAddressPayloadOf(state))
                            .setReuseLastState(true)
                    )
                } else {
                    buildState(
                        EditDestinationAddressBackPressedState::class.java,
                        getIdleStatePayload(state),
                        false
                    )
                }
            }

            state is SetOnMapDestinationState -> {
                // Going back returns to the EditDestinationAddressState kept in history, so the
                // edit payload it held is restored instead of starting over.
                val newState = stateMachine.getStateInHistoryByClassType(EditDestinationAddressState::class.java)
                if (newState != null) {
                    val payload = editAddressPayloadOf(newState)
                    // The map location comes from this state's originLatLng, not the destination.
                    // When originLatLng is null, the restored payload keeps its own location.
                    state.payload?.originLatLng?.let {
                        payload.setCurrentMapLocation(it)
                    }
                    buildState(newState::class.java, payload, false)
                }
                else {
                    // There is no edit state in history to return to, so a fresh
                    // EditDestinationAddressState is built.
                    buildState(EditDestinationAddressState::class.java, true)
                }
            }

            state is SetOnMapOriginState -> {
                // Unlike the destination case, there is no history lookup here. Back from
                // set-on-map origin always builds a fresh EditOriginAddressState.
                buildState(EditOriginAddressState::class.java, true)
            }

            // A state implementing both the line-details and timetable interfaces is handled here
            // as closing line details, because this branch comes first.
            state is IdlePublicTransportationLineDetailsInterface -> {
                // Back reuses the close handler with a freshly created event, so it behaves
                // exactly like tapping close on the line details.
                handleClickCloseLineDetails(state,ClickCloseLineDetailsEvent())
            }

            state is IdlePublicTransportationTimetableInterface -> {
               // The timetable is closed through the same path as a finished POI-dismiss
               // animation.
               onClickDismissPoiSelectionAnimationFinished(state,ClickDismissPoiSelectionAnimationFinishedEvent())
            }

            state is IdleChangePlusOneTypesState -> {
                // Back from the passenger-type picker returns to SetOriginState with the current
                // idle payload.
                buildState(SetOriginState::class.java, getIdleStatePayload(state), false)
            }
            state is OriginPoiMarkerSelectedState || state is DestinationPoiMarkerSelectedState -> {
                 // Back from a selected POI marker acts as if the dismiss animation had already
                 // finished.
                 onClickDismissPoiSelectionAnimationFinished(state,ClickDismissPoiSelectionAnimationFinishedEvent())
            }
            state is SetOnMapDestinationMovingToSuggestionLocationState -> {
                // Back while the map moves to a suggestion goes to SetDestinationState.
                buildState(SetDestinationState::class.java, true)
            }
            else -> state
        }
    }

    override fun handleClickIdleAddPassenger(
        state: State<*>,
        event: ClickIdleAddPassengerEvent
    ): State<*> {
        val payload = getIdleStatePayload(state)
        // When plus-one types are enabled, the type picker opens and the count is left unchanged.
        // Passenger changes then happen in IdleChangePlusOneTypesState.
        return if (repositories.featureToggleRepository.isPlusOneTypesEnabled()) {
            stateMachine.buildState(
                State.builder(IdleChangePlusOneTypesState::class.java)
                    .setPayload(payload)
            )
        } else {
            val oldCount = payload.passengersCount
            var newState = state

            // The count only goes up while it is below the maximum. For example, with a maximum of
            // 4, a count of 3 becomes 4 and is tracked as (4, 3). A count of 4 returns the same
            // state object unchanged, with no tracking and no new state.
            if (oldCount < repositories.featureToggleRepository.maxAllowedPassengersCount) {
                val newCount = oldCount + 1
                // The payload is updated before the state is built, so the new state already
                // carries the new count.
                payload.passengersCount = newCount
                trackPassengerCountChanged(newCount, oldCount)
                // The same state class is rebuilt with the updated payload. The last state is not
                // reused, so a new state is produced with the changed count.
                newState = stateMachine.buildState(
                    State.builder(state::class.java)
                        .setPayload(payload)
                        .setReuseLastState(false)
                )
            }

            newState
        }
    }

    override fun showOriginManualSelectionBeforeProposal(state: State<*>, event: ShowOriginManualSelectionBeforeProposalEvent): State<*> {
        val payload = getIdleStatePayload(state)

        // The origin polygon is recomputed from the current origin before manual selection, so the
        // selection is based on the polygon at that location.
        payload.originSelectedPolygon = servicePolygonUseCase
            .invoke(payload.originLatLng.googleStyleLatLng)

        // The origin marker is removed and proposal readiness cleared because the origin is about
        // to be picked again. The map is then centred on the current origin.
        payload.removeMarker(MarkerType.ORIGIN_MARKER)
        payload.isReadyForProposal = false
        payload.setCurrentMapLocation(payload.originLatLng)
        // In case previous state is Map Moving State, then no need for saving.
        if(state !is MapMovingStateInterface) {
            // The state is stored under CLICK_MANUAL_SELECTION_SAVED_STATE_KEY so it can be looked
            // up again later by that key.
            stateMachine.savePreviousState(CLICK_MANUAL_SELECTION_SAVED_STATE_KEY, state)
        }

        // The target class comes from getManualSelectionOriginStateClass(), so this handler does
        // not fix which manual-selection state is entered.
        return stateMachine.buildState(
            State.builder(getManualSelectionOriginStateClass()).setPayload(payload)
        )
    }

    companion object {

        /**
         * This key must not clash with other keys passed to savePreviousState. The full class-path
         * prefix keeps it distinct.
         */
        private const val CLICK_MANUAL_SELECTION_SAVED_STATE_KEY =
            "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY"
    }
}
