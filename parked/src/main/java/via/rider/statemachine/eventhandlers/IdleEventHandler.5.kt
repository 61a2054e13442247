package via.rider.statemachine.eventhandlers

import com.google.android.gms.maps.model.LatLng
import via.rider.analytics.logs.trip.TripAnalyticsLog
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.service_area.usecase.UpdatePolygonBlockerByOriginLocationUseCase
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.utils.ObjectUtils
import via.rider.model.AddressEntity
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SerializableFavorite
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
import via.rider.statemachine.states.idle.RequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.util.LatLngUtils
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
    NewPoiPageEvent::class
])
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val polygonsUpdateDelegate: PolygonsUpdateDelegate,
    private val polygonBlockerUseCase: UpdatePolygonBlockerByOriginLocationUseCase,
    private val timeslotsUseCase: TimeslotsUseCase
) : BaseEventHandler(), StateEventHandler {
    companion object {
        /**
         * Fully qualified so it cannot clash with other keys passed to savePreviousState.
         */
        private const val CLICK_MANUAL_SELECTION_SAVED_STATE_KEY = "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY"
    }

    /**
     * Reuses the last EditOriginAddressState from the history with the current origin values,
     * or builds a new EditOriginAddressState with the predefined origin suggestions.
     * */
    private fun buildEditOriginAddressState(state: State<*>): State<*> {
        // Text typed into the destination field is carried over only when leaving
        // EditDestinationAddressState; from any other state it is null.
        val destinationAddressInputText: String? = if (state is EditDestinationAddressState) {
            (state.statePayload as EditIdleAddressStatePayload).destinationAddressInputText
        } else {
            null
        }
        // The most recent EditOriginAddressState in history, or null if there has been none.
        val latestEditOriginState: IdleState? =
            stateMachine.getStateInHistoryByClassType(EditOriginAddressState::class.java)
        val payload: IdleStatePayload = getIdleStatePayload(state)
        // Reusing the last edit-origin state keeps that payload's other fields, such as typed
        // input and suggestions. Only the origin, bottom sheet, map location and zone flag are
        // refreshed from the current payload.
        return if (latestEditOriginState != null) {
            // take existing payload from previous state
            (latestEditOriginState.payload as EditIdleAddressStatePayload).run {
                originAddress = payload.originAddress
                originLatLng = payload.originLatLng
                bottomSheetState = payload.bottomSheetState
                currentMapLocation = payload.currentMapLocation
                isInZone = payload.isInZone

                // Runs after the origin fields are copied in, so merging sees the current origin.
                mergeOriginAddressSuggestions(this)

                // Builds with the reused state's runtime class rather than EditOriginAddressState,
                // so a subclass found in history stays a subclass.
                buildState(latestEditOriginState.javaClass, this)
            }
        } else {
            // set up new payload for state
            payload.isKeyboardOpen = true
            EditIdleAddressStatePayload(payload).run {
                originAddressesSuggestions = getPredefinedSuggestions(false, corePayloadOf(state))
                // Only the new-state branch carries the destination text; the reuse branch keeps
                // whatever the old payload held.
                this.destinationAddressInputText = destinationAddressInputText
                // setReuseLastState(true) lets the state machine reuse a matching previous state
                // even on this branch.
                stateMachine.buildState(
                    State.builder(EditOriginAddressState::class.java)
                        .setPayload(this)
                        .setReuseLastState(true)
                )
            }
        }
    }

    private fun SerializableFavorite.getFavoriteName(): String {
        return name
    }

    //###################################################################################################
    // region Polygon utilities
    //###################################################################################################
    private fun findOriginPolygon(handler: IdleEventHandler, originLoc: LatLng): ServicePolygon? {
        return handler.serviceAreaUseCase.findPolygon(originLoc, true)
    }

    // The destination point comes from the event payload, not from the idle state payload; the
    // same flag is used as for the origin lookup.
    private fun findDestinationPolygon(handler: IdleEventHandler, event: ClickSetDestinationEvent): ServicePolygon? {
        return handler.serviceAreaUseCase.findPolygon(LatLngUtils.getDestinationLatLng(event.payload), true)
    }

    private fun handleManualOriginSelection(state: State<*>, idleStatePayload: IdleStatePayload, originLoc: LatLng): State<*> {
        // Read from the analytics context, changed, and pushed back on both branches. Both paths
        // must push so the origin polygon (or null) is recorded.
        val eventContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        val servicePolygon = servicePolygonUseCase(originLoc)
        // Runs before the polygon check, so timeslots get the new origin on both branches. It
        // takes the payload's originLatLng, not originLoc.
        timeslotsUseCase.updateOrigin(idleStatePayload.originLatLng)
        return if (servicePolygon != null) {
            // Map-moving states are never saved under this key; only a settled state is stored as
            // the one to go back to from manual selection.
            if (state !is MapMovingStateInterface) {
                stateMachine.savePreviousState(CLICK_MANUAL_SELECTION_SAVED_STATE_KEY, state)
            }
            eventContext.originPolygon = servicePolygon
            eventContext.pushToAnalyticsContext()
            idleStatePayload.originSelectedPolygon = servicePolygon
            // Moves the map location to the origin so the manual selection state opens there.
            idleStatePayload.currentMapLocation = idleStatePayload.originLatLng
            stateMachine.buildState(
                State.builder(RequestingManualSelectionOriginPolygonState::class.java)
                    .setPayload(idleStatePayload)
            )
        } else {
            // no polygon for the origin: the next state depends on the destination
            eventContext.originPolygon = ObjectUtils.resolveOrNull { findOriginPolygon(this, originLoc) }
            eventContext.pushToAnalyticsContext()
            chooseOriginSelectionState(idleStatePayload, originLoc)
        }
    }

    // Chosen only when the origin has no service polygon; the destination decides between setting
    // the origin and editing the destination.
    private fun chooseOriginSelectionState(idleStatePayload: IdleStatePayload, originLoc: LatLng): State<*> {
        val destinationLatLng: ViaLatLng? = idleStatePayload.destinationLatLng
        val destinationAddress: AddressEntity? = idleStatePayload.destinationAddress
        // Both the destination coordinates and the address must be present to count as a set
        // destination. If either is null, destination editing opens with the flag false.
        return if (destinationLatLng != null && destinationAddress != null) {
            // The trip check uses the payload's origin, not originLoc. This check also updates the
            // polygon blocker as a side effect.
            if (isTripPermitted(idleStatePayload.originLatLng, idleStatePayload.destinationLatLng)) {
                buildSetOriginState(idleStatePayload)
            } else {
                // The third argument is true only when a destination exists but the trip is not
                // permitted from this origin.
                buildEditDestinationState(idleStatePayload, originLoc, true)
            }
        } else {
            buildEditDestinationState(idleStatePayload, originLoc, false)
        }
    }
    //###################################################################################################
    // endregion Polygon utilities
    //###################################################################################################

    private fun checkLocationPermitted(lat: Double, lng: Double, removePolygonBlocker: Boolean = false): Boolean {
        // removePolygonBlocker picks the check that ignores the polygon blocker; by default the
        // blocker applies.
        return if (removePolygonBlocker) {
            LatLngUtils.isLocationPermittedWithoutPolygonBlocker(LatLng(lat, lng))
        } else {
            LatLngUtils.isLocationPermitted(LatLng(lat, lng))
        }
    }

    // Requires the service area UI model to already hold a value; the !! throws
    // NullPointerException when it is still null. The blocker callback is empty, so its result is
    // dropped and only the check below decides.
    private fun isTripPermitted(origin: ViaLatLng, dest: ViaLatLng): Boolean {
        // update the polygon blocker for the origin before checking the destination
        polygonBlockerUseCase.updatePolygonBlocker(
            origin.googleStyleLatLng,
            polygonsUpdateDelegate.getServiceAreaUiModel().value!!,
            polygonsUpdateDelegate.getPermittedAreas()
        ) { }
        // Uses the blocker-aware check, not isLocationPermittedWithoutPolygonBlocker, so the
        // blocker just set for the origin counts against the destination.
        return LatLngUtils.isLocationPermitted(dest.googleStyleLatLng)
    }

    private fun logTripAnalytics(idleStatePayload: IdleStatePayload) {
        TripAnalyticsLog(idleStatePayload).log()
    }
}
