package via.rider.statemachine.eventhandlers

import androidx.compose.runtime.internal.StabilityInferred
import com.google.android.gms.maps.model.LatLngBounds
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.infra.utils.ListUtils
import via.rider.model.InactiveDialogDetails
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
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.ManualSelectionInactiveOriginState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToDropoffSuggestionManualLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.util.LatLngUtils
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler
import via.statemachine.exceptions.IllegalEventInStateException

@StabilityInferred(parameters = 0)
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
    ],
)
/**
 * Handles events for the idle states. Each handler picks the next state from the current state and
 * the event. The IdleStatePayload is changed in place and handed on, so the previous state's
 * payload object sees the same changes.
 */
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val serviceAreaUseCase: ServiceAreaUseCase,
) : BaseEventHandler(), StateEventHandler {

    // Chooses the "moving to current location" state for the current selection step and records
    // which selection option was used. Only origin and destination selection states are accepted.
    override fun onClickIdleCurrentLocationButton(
        state: State<*>,
        event: ClickIdleCurrentLocationButtonEvent
    ): State<*> {
        // Read before the state check. For any other state nothing is recorded, and
        // IllegalEventInStateException is thrown instead.
        val requestedPickupDropoffEvent = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // Pick the "moving to current location" state that matches the current selection step
        val nextStateClass = when (state) {
            is SetOriginState -> {
                requestedPickupDropoffEvent.setPickupSelectionOption("map", "current location")
                // This check sits inside the SetOriginState branch, so the on-map variant is only
                // chosen when the state is also a SetOriginState. Otherwise the plain origin
                // moving state is used.
                if (state is SetOnMapOriginState) {
                    SetOnMapOriginMovingToCurrentLocationState::class.java
                } else {
                    SetOriginMovingToCurrentLocationState::class.java
                }
            }
            is SetDestinationState -> {
                // When editing the origin from the destination step is enabled, a current-location
                // tap there moves the origin, not the destination. That is why it is recorded as a
                // pickup option.
                if (getManagersProvider().settingsManager.isEditOriginFromDestinationEnabled()
                    && state !is SetOnMapDestinationState
                ) {
                    requestedPickupDropoffEvent.setPickupSelectionOption("map", "current location")
                    SetDestinationMovingToOriginCurrentLocationState::class.java
                } else if (state is SetOnMapDestinationState) {
                    requestedPickupDropoffEvent.setDropoffSelectionOption("map", "current location")
                    SetOnMapDestinationMovingToCurrentLocationState::class.java
                } else {
                    requestedPickupDropoffEvent.setDropoffSelectionOption("map", "current location")
                    SetDestinationMovingToCurrentLocationState::class.java
                }
            }
            else -> null
        } ?: throw IllegalEventInStateException(
            state,
            event,
            "Expected to be in SetOriginState or SetDestinationState"
        )
        // A direct cast, so a payload of any other type fails here. The same object is mutated and
        // reused for the next state.
        val idleStatePayload = state.statePayload as IdleStatePayload
        // The tapped location becomes the map location the moving state starts from.
        idleStatePayload.currentMapLocation = event.payload
        return stateMachine.buildState(
            State.builder(nextStateClass)
                .setPayload(idleStatePayload)
        )
    }

    override fun onClickOriginOutOfZoneButton(
        state: State<*>,
        event: ClickOriginOutOfZoneButtonEvent
    ): State<*> {
        return buildEditOriginAddressState(state)
    }

    // Has three outcomes. An inactive service shows the inactive dialog. Zero or one location
    // resolves the origin directly. Two or more locations show the manual selection list.
    override fun onManualSelectionOriginResponse(
        state: State<*>,
        event: ManualSelectionOriginResponseEvent
    ): State<*> {
        var idleStatePayload: IdleStatePayload = getIdleStatePayload(state)
        val whitelistsResponse = event.payload
        // Checked first, so the inactive dialog wins even when the response also carries
        // locations.
        if (!whitelistsResponse.isServiceActive) {
            idleStatePayload = idleStatePayload.apply {
                // Header and body come from the response, so the dialog shows the text sent for
                // this service.
                this.manualSelectionInactiveDialogDetails = InactiveDialogDetails(
                    whitelistsResponse.serviceInactiveErrorHeader,
                    whitelistsResponse.serviceInactiveErrorBody
                )
            }
            return stateMachine.buildState(
                State.builder(ManualSelectionInactiveOriginState::class.java)
                    .setPayload(idleStatePayload)
            )
        } else if (ListUtils.isEmpty(whitelistsResponse.locations)
            || whitelistsResponse.locations.size == 1
        ) {
            // An empty list leaves the origin as it was. A single location is applied without
            // showing a list.
            if (!ListUtils.isEmpty(
                    whitelistsResponse.locations
                )
            ) {
                idleStatePayload = applyManualSelectionOrigin(
                    idleStatePayload,
                    whitelistsResponse.locations[0]
                )
            }
            // originLatLng is read after the optional apply step, so any origin change made by
            // applyManualSelectionOrigin is used here.
            return chooseOriginSelectionState(
                idleStatePayload,
                LatLngUtils.toLatLng(idleStatePayload.originLatLng)
            )
        } else {
            // apply returns the same object, so the reassignment keeps the payload identity
            // unchanged.
            idleStatePayload = idleStatePayload.apply {
                // The full response is kept so the list state can show every location.
                this.whitelistResponse = event.payload
                // The list opens with the map at the current origin.
                this.currentMapLocation = idleStatePayload.originLatLng
            }
            return stateMachine.buildState(
                State.builder(ShowManualSelectionOriginState::class.java)
                    .setPayload(idleStatePayload)
            )
        }
    }

    // Sets the destination from the chosen favorite. If a service polygon contains that point, the
    // map instead moves to the centre of the polygon's bounding box.
    override fun onDropoffSuggestionManualSelectionClick(
        state: State<*>,
        event: DropoffSuggestionManualSelectionClickEvent
    ): State<*> {
        var idleStatePayload: IdleStatePayload = getIdleStatePayload(state)
        idleStatePayload = idleStatePayload.apply {
            // Assigned first so it stays as the destination when no polygon is found.
            this.destinationLatLng =
                event.payload.serializableFavorite.latLng
        }

        // set moving dest location to the center of the service polygon that includes destination loc
        // if service polygon is found, otherwise keep the destination itself
        val servicePolygon = servicePolygonUseCase.invoke(
            LatLngUtils.toLatLng(event.payload.serializableFavorite.latLng)
        )
        servicePolygon?.let {
            // Bounds are built from every vertex of the polygon. The list must hold at least one
            // point, because LatLngBounds.Builder.build() rejects an empty builder. Example:
            // vertices (0,0), (0,2) and (4,2) give bounds from (0,0) to (4,2), whose centre is
            // (2,1).
            val builder = LatLngBounds.builder()
            servicePolygon.latLngList.forEach { l ->
                builder.include(l)
            }
            // This is the bounding-box centre, not the polygon centroid. For a concave polygon it
            // can fall outside the polygon itself. It replaces the favorite's own point.
            idleStatePayload.destinationLatLng =
                LatLngUtils.toViaLatLng(builder.build().center)
        }

        // The moving state starts from the destination set above: the polygon centre when a
        // polygon was found, else the favorite's point.
        return stateMachine.buildState(
            State.builder(SetDestinationMovingToDropoffSuggestionManualLocationState::class.java)
                .setPayload(idleStatePayload)
        )
    }

}
