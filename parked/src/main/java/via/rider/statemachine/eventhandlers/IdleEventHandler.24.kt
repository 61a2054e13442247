package via.rider.statemachine.eventhandlers

import com.google.android.gms.maps.model.LatLng
import via.rider.ViaRiderApplication
import via.rider.analytics.AnalyticsManager
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.AddressEntity
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SerializableSuggestion
import via.rider.repository.entities.PoiEntity
import via.rider.statemachine.analytics.events.idle.ClickSetOriginAnalyticsLog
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
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState
import via.rider.util.LatLngUtils
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

// Handles the events of the idle states (choosing origin and destination).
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
        UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class, ClickRefreshEmailVerificationEvent::class,
        ClickRefreshEmailVerificationFinishedEvent::class,
        ClickSearchDestinationAddressViewEvent::class,
        RefreshViewModelsFromLegacyEvent::class,
        ClickShowLineDetailsEvent::class,
        ClickCloseLineDetailsEvent::class,
        LegacyResetDropoffEvent::class,
        LegacyResetPickupEvent::class,
        NewPoiPageEvent::class
])
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val timeslotsUseCase: TimeslotsUseCase,
    private val drawerController: DrawerRouter,
    private val heartBeatManager: HeartBeatManagerKT
) : BaseEventHandler(), StateEventHandler {

    // Picks up the tapped POI for whichever end of the trip the current state is editing. Origin
    // states store it as the pickup and hand over to manual origin selection. Destination states
    // store it and move on to SetDestinationState. Any other state is returned unchanged.
    override fun handlePoiSelected(state: State<*>, event: PoiSelectedEvent): State<*> {
        val payload: IdleStatePayload = getIdleStatePayload2(state)
        val selectedPoi: PoiEntity = event.payload
        val latLng: LatLng = selectedPoi.latLng
        // Converted once and reused for the payload, the timeslots update and the analytics log.
        // In the destination branch the same point is converted again from latLng.
        val selectedOrigin: ViaLatLng = LatLngUtils.toViaLatLng(latLng)
        var newState: State<*> = state
        // Only these three state types count as editing the origin. A new origin POI state has to
        // be added here, or the event leaves that state unchanged.
        if (state is OriginPoiMarkerSelectedState || state is OriginOnMapPoiMarkerSelectedState ||
        state is SetOriginState) {
            val idleStatePayload: IdleStatePayload = getIdleStatePayload2(state)
            // The origin address carries only the POI title. The coordinates go in separately on
            // the next line.
            val origin = AddressEntity(selectedPoi.title)
            idleStatePayload.setOriginAddress(origin)
            idleStatePayload.setOriginLatLng(selectedOrigin)
            idleStatePayload.setOriginPoiEntity(selectedPoi)

            // Runs after the payload already holds the new origin, so any later reads from the
            // payload agree with what timeslots was given.
            timeslotsUseCase.onOriginChanged(selectedOrigin)
            val analyticsLog = ClickSetOriginAnalyticsLog()
            // "poi" records that the origin came from a POI tap, as opposed to other ways of
            // setting it.
            analyticsLog.addCurrentLocationParams(selectedOrigin, "poi")
            AnalyticsManager.getInstance(ViaRiderApplication.getInstance()).trackAnalyticsLog(analyticsLog)
            // Receives the raw LatLng, not the converted ViaLatLng. Its result replaces the state,
            // so the origin branch never builds a state of its own here.
            newState = handleManualOriginSelection(state, idleStatePayload, latLng)
        } else if (state is DestinationPoiMarkerSelectedState || state is DestinationOnMapPoiMarkerSelectedState ||
        state is SetDestinationState) {
            payload.setDestinationLatLng(LatLngUtils.toViaLatLng(latLng))
            // A POI pick is stored as not manually selected, even if an earlier manual selection
            // had set this flag.
            payload.corePayload.setIsDestinationManuallySelected(false)
            // Only the destination branch marks the payload ready for proposal. Picking an origin
            // POI leaves that flag as it was.
            payload.setReadyForProposal(true)
            payload.setDestinationPoiEntity(selectedPoi)
            // Always lands in SetDestinationState, whether the tap came from a marker state or an
            // on-map state. No reuse flag is set here.
            newState = this.stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload))
        }
        // Still the incoming state when neither branch matched.
        return newState
    }

    // The event's own content is not read here. The payload already in the state is carried into a
    // freshly built SetDestinationState, with reuse turned off.
    override fun onDestinationSuggestionsWithDetails(state: State<*>, event: DestinationSuggestionsWithDetailsEvent): State<*> {
        return this.stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(getIdleStatePayload2(state))
                .setReuseLastState(false))
    }

    override fun onClickDismissPoiSelectionAnimationCanceled(state: State<*>, event: ClickDismissPoiSelectionAnimationCanceledEvent): State<*> {
        // A cancelled dismiss animation keeps the current state class. Reuse is on and no payload
        // is passed, so the existing state is kept rather than rebuilt from new data.
        return this.stateMachine.buildState(State.builder(state.javaClass).setReuseLastState(true))
    }

    // The analytics context is updated and pushed before the state change, so the selection option
    // is recorded even though the origin is only being reset.
    override fun resetOrigin(state: State<*>, event: ResetOriginEvent): State<*> {
        val resetOrigin = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // Two labels for the selection option: "map" and "map pin".
        resetOrigin.setDropoffSelectionOption("map", "map pin")
        resetOrigin.pushToAnalyticsContext()
        // clearMarkers returns the payload, so the cleared payload goes straight into the reused
        // SetOriginState.
        return this.stateMachine.buildState(State.builder(SetOriginState::class.java).setReuseLastState(true).setPayload(getIdleStatePayload2(state).clearMarkers()))
    }

    override fun onClickMapMarkerAnimationCanceled(state: State<*>, event: ClickMapMarkerAnimationCanceledEvent): State<*> {
        // Same pattern as the dismiss-animation cancel: the state stays where it was, with reuse
        // on and no payload change.
        return this.stateMachine.buildState(State.builder(state.javaClass).setReuseLastState(true))
    }

    // Keeps the chosen suggestion on the edit payload, then moves to the state that fetches its
    // place details. The favorite is added only after that response arrives.
    override fun requestAddOriginSuggestionToFavorite(state: State<*>, event: ClickAddOriginSuggestionToFavoriteEvent): State<*> {
        val payload: EditIdleAddressStatePayload = editAddressPayloadOf(state)
        val suggestion: SerializableSuggestion = event.payload
        // setAddToFavoriteSuggestion returns the payload, so the suggestion travels into the new
        // state. Reuse is off, so the state is built fresh.
        return this.stateMachine.buildState(State.builder(RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState::class.java)
                .setPayload(payload.setAddToFavoriteSuggestion(suggestion)).setReuseLastState(false))
    }

    override fun closeManualSelectionOriginList(state: State<*>, event: ClickManualSelectionOriginListDialogCloseButtonEvent): State<*> {
        // Closing the list changes nothing in the payload. The idle state is rebuilt from the
        // current one.
        return buildIdleState(state)
    }

    // Clearing the origin text brings the predefined suggestions back in place of any search
    // results, and restarts POI paging.
    override fun clearOriginAddressInput(state: State<*>, event: ClickClearOriginAddressInputEvent): State<*> {
        val payload: EditIdleAddressStatePayload = editAddressPayloadOf(state)
        // The empty input text goes in before the suggestions are replaced, so the field and the
        // list agree in the new state.
        payload.setOriginAddressInputText("")

        val corePayload = corePayloadOf(state)
        // Built from the core payload, not the edit payload. The list replaces whatever origin
        // suggestions were shown before.
        val predefinedSuggestions: List<SerializableSuggestion> = getPredefinedSuggestions(false, corePayload)
        payload.setOriginAddressesSuggestions(predefinedSuggestions)

        // Reset to 0 so the next POI page request starts from the first page, not from where the
        // cleared search left off.
        payload.poiPageIndex = 0
        // Built fresh (reuse off), so the cleared text, suggestions and page index take effect
        // immediately.
        return this.stateMachine.buildState(State.builder(EditOriginAddressState::class.java).setPayload(payload).setReuseLastState(false))
    }
}
