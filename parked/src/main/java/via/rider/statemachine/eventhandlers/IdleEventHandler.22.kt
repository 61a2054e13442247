package via.rider.statemachine.eventhandlers

import com.google.android.gms.maps.model.LatLng
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.toViaLatLng
import via.rider.model.AddressEntity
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
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToManualSelectionState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToManualSelectionState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.util.LatLngUtils
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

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
 * Handles the idle events listed above. Each override is named after its event class without the
 * Event suffix.
 */
public class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val timeslotsUseCase: TimeslotsUseCase
) : BaseEventHandler(), StateEventHandler {

    // Closing the destination list dialog goes back to a saved manual-selection state when one
    // exists, reusing the last state. Otherwise it falls back to SetDestinationState.
    override fun onClickManualSelectionDestinationListDialogCloseButton(
        state: State<*>,
        event: ClickManualSelectionDestinationListDialogCloseButtonEvent
    ): State<*> {
        val builder =
            popSavedManualSelectionState()?.let {
                State.builder(it::class.java).setReuseLastState(
                    true
                )
            }
                ?: run {
                    val idleStatePayload = state.idleStatePayloadOf()
                    event.payload?.let {
                        // The single label fills street, city and phoneNum alike. A null event
                        // payload leaves the destination address as it was.
                        idleStatePayload.destinationAddress =
                            AddressEntity(
                                street = event.payload.label,
                                city = event.payload.label,
                                phoneNum = event.payload.label
                            )
                    }
                    State.builder(SetDestinationState::class.java).setPayload(idleStatePayload)
                }
        // builder is never null, since both branches yield one.
        return builder.let { buildState(it) }
    }

    override fun onAddressPlaceDetailsResponse(
        state: State<*>,
        event: AddressPlaceDetailsResponseEvent
    ): State<*> {
        // Edit states read their payload through editAddressPayloadOf, and other states use the
        // idle payload. The chosen payload is mutated in place below.
        val idleStatePayload: IdleStatePayload = if (state is EditIdleAddressStateInterface) {
            editAddressPayloadOf(state)
        } else {
            state.idleStatePayloadOf()
        }

        // Only a SetOriginState counts as the origin side. Every other state is handled as the
        // destination.
        val isOrigin = state is SetOriginState
        return event.payload?.let { payload ->
            val serializableFavorite = payload.serializableFavorite
            // The favorite carries two coordinate forms. Its latitude and longitude drive the zone
            // check here, while its latLng field below drives the polygon lookup, the map location
            // and the timeslots.
            val latLng = LatLng(serializableFavorite.latitude, serializableFavorite.longitude)
            if (isOrigin) {
                // Only the chosen side's coordinate is replaced. The opposite side keeps its saved
                // value.
                idleStatePayload.originLatLng = latLng.toViaLatLng()
            } else {
                idleStatePayload.destinationLatLng = latLng.toViaLatLng()
            }
            val originLatLng = idleStatePayload.originLatLng
            val destinationLatLng = idleStatePayload.destinationLatLng
            // When the destination side is being set, destinationLatLng was just assigned, so the
            // whole trip is always checked. The single-point check is reached only for an origin
            // with no destination yet. originLatLng may still be null when passed to
            // isTripPermitted.
            val isPermittedLatLngParams = if (destinationLatLng != null) {
                isTripPermitted(originLatLng, destinationLatLng)
            } else {
                checkLocationPermitted(latLng.latitude, latLng.longitude, !isOrigin)
            }
            idleStatePayload.apply {
                // inZone holds the result of whichever check ran above.
                inZone = isPermittedLatLngParams
            }

            if (isPermittedLatLngParams) {
                val latLngRegion = serializableFavorite.latLng
                // A polygon found for this point leads to a moving-to-manual-selection state. When
                // none is found, the address is set or edited directly.
                servicePolygonUseCase(LatLngUtils.toLatLng(latLngRegion))
                    ?.let { servicePolygon ->
                        idleStatePayload.corePayload.keyboardOpen = false
                        idleStatePayload.currentMapLocation = latLngRegion
                        // A fixed zoom is used regardless of the current camera zoom.
                        idleStatePayload.cameraZoomLevel = 17.0f
                        val idleState = if (isOrigin) {
                            idleStatePayload.originSelectedPolygon = servicePolygon
                            // The marker for the side being chosen is removed before moving to
                            // manual selection. For the destination, the origin marker is set
                            // again at originLatLng. That step is skipped when originLatLng is
                            // null or does not convert.
                            idleStatePayload.removeMarker(MarkerType.ORIGIN_MARKER)
                            SetOnMapOriginMovingToManualSelectionState::class.java
                        } else {
                            idleStatePayload.destinationManuallySelectedPolygon = servicePolygon
                            idleStatePayload.removeMarker(MarkerType.DESTINATION_MARKER)
                            idleStatePayload.originLatLng?.let { markerLatLng ->
                                LatLngUtils.toLatLng(markerLatLng)?.let {
                                    idleStatePayload.setMarker(
                                        MarkerType.ORIGIN_MARKER,
                                        it
                                    )
                                }
                            }
                            SetOnMapDestinationMovingToManualSelectionState::class.java
                        }
                        val stateBuilder = stateMachine.buildState(
                            State.builder(idleState)
                                .setPayload(idleStatePayload)
                                .setReuseLastState(false)
                        )
                        // This return is non-local. It leaves onAddressPlaceDetailsResponse from
                        // inside the inline let, so the ?: run fallback below runs only when
                        // servicePolygonUseCase returns null.
                        return stateBuilder
                    }
                    ?: run {
                        // With no polygon there is no manual-selection step, so the saved
                        // manual-selection state is dropped before moving to a set or edit state.
                        stateMachine.removeSavedPreviousStateByKey(CLICK_MANUAL_SELECTION_SAVED_STATE_KEY)
                        // Only the opposite side's saved point is checked here. A missing opposite
                        // point counts as not permitted, which leads to editing that side.
                        val isInResult = if (isOrigin) {
                            idleStatePayload.destinationLatLng
                        } else {
                            idleStatePayload.originLatLng
                        }?.let {
                            checkLocationPermitted(it.lat, it.lng, !isOrigin)
                        } ?: false

                        if (isInResult) {
                            idleStatePayload.corePayload.keyboardOpen = false
                            // The chosen point passed the zone check and the opposite point passed
                            // its own, so the payload is flagged ready for a proposal.
                            idleStatePayload.readyForProposal = true

                            return if (isOrigin) {
                                idleStatePayload.corePayload.setIsOriginManuallySelected(false)
                                idleStatePayload.corePayload.originAddress.fullAddress =
                                    serializableFavorite.name
                                // Timeslots are refreshed only when the origin changes, on both
                                // the set and the edit paths.
                                timeslotsUseCase.updateTimeslots(latLngRegion)
                                stateMachine.buildState(
                                    State.builder(SetOriginState::class.java)
                                        .setPayload(idleStatePayload)
                                )
                            } else {
                                idleStatePayload.corePayload.destinationAddress.fullAddress =
                                    serializableFavorite.name
                                // The destination state gets a payload built by
                                // createDestinationPayload from state and latLngRegion, not
                                // idleStatePayload.
                                stateMachine.buildState(
                                    State
                                        .builder(SetDestinationState::class.java)
                                        .setPayload(
                                            createDestinationPayload(
                                                state,
                                                null,
                                                latLngRegion
                                            )
                                        )
                                )
                            }
                        }

                        // The other address is missing or out of zone, so that one is edited next
                        val editBuilder = if (isOrigin) {
                            State.builder(EditDestinationAddressState::class.java)
                        } else {
                            State.builder(EditOriginAddressState::class.java)
                        }
                        // editPayload is read from state again rather than reusing
                        // idleStatePayload, so the chosen side's coordinate, zone flag and name
                        // are written onto it here.
                        val editPayload = editAddressPayloadOf(state)

                        if (isOrigin) {
                            timeslotsUseCase.updateTimeslots(latLngRegion)
                            editPayload.originLatLng = latLngRegion
                            // inZone here reflects only the chosen point, not the trip, because
                            // the opposite point is missing or out of zone.
                            editPayload.inZone =
                                checkLocationPermitted(latLngRegion.lat, latLngRegion.lng)
                            editPayload.originAddress.fullAddress = serializableFavorite.name
                        } else {
                            editPayload.destinationLatLng = latLngRegion
                            editPayload.inZone =
                                checkLocationPermitted(latLngRegion.lat, latLngRegion.lng)
                            editPayload.destinationAddress.fullAddress = serializableFavorite.name
                        }
                        // Destination suggestions are reset to the predefined list whichever side
                        // was chosen.
                        editPayload.destinationAddressesSuggestions =
                            getPredefinedSuggestions(
                                true,
                                corePayloadOf(state)
                            )
                        stateMachine.buildState(
                            editBuilder.setPayload(editPayload)
                        )
                    }
            } else {
                // Out of zone: an error dialog is attached and the same side's address stays open
                // for editing.
                idleStatePayload.alertDialogPayload = buildOozErrorDialog()
                if (isOrigin) {
                    stateMachine.buildState(
                        State.builder(EditOriginAddressState::class.java)
                            .setPayload(idleStatePayload)
                    )
                } else {
                    stateMachine.buildState(
                        State.builder(EditDestinationAddressState::class.java)
                            .setPayload(idleStatePayload)
                    )
                }
            }
        } ?: run {
            // Without a place-details payload, no coordinate or address is changed and the current
            // side's set state is rebuilt, passing true.
            if (isOrigin) {
                buildState(SetOriginState::class.java, true)
            } else {
                buildState(SetDestinationState::class.java, true)
            }
        }
    }
}
