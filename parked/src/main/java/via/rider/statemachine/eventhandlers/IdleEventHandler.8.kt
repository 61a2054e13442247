package via.rider.statemachine.eventhandlers

import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.utils.ObjectUtils
import via.rider.model.AddressEntity
import via.rider.model.MarkerType
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SerializableFavorite
import via.rider.repository.PoiDataRepository
import via.rider.repository.entities.PoiEntity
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
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToManualSelectionState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.util.LatLngUtils
import via.rider.util.PoiEntityUtils
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

/**
 * This is the list of events this handler takes. ClickOriginSuggestionEvent,
 * OriginAddressResponseEvent and ClickDestinationOutOfZoneButtonEvent among them have overrides
 * here.
 */
@AutoEventHandler(events = [KeyboardVisibilityChangeEvent::class, via.rider.statemachine.events.activity.ClickActivityBackButtonEvent::class, OriginSuggestionsWithDetailsEvent::class, DestinationSuggestionsWithDetailsEvent::class, ClickOriginSuggestionEvent::class, ClickDestinationSuggestionEvent::class, ClickSetOriginEvent::class, ClickOriginAddressViewEvent::class, ClickDestinationAddressViewEvent::class, MapMoveStartedEvent::class, MapMoveFinishedEvent::class, MapMoveCanceledEvent::class, ResetOriginEvent::class, ResetDestinationEvent::class, ClickClearOriginAddressInputEvent::class, OriginAddressSuggestionsResponseEvent::class, DestinationAddressSuggestionsResponseEvent::class, ClickClearDestinationAddressInputEvent::class, OriginAddressInputEditedEvent::class, DestinationAddressInputEditedEvent::class, ClickIdleAddPassengerEvent::class, ClickIdleRemovePassengerEvent::class, OriginAddressResponseEvent::class, DestinationGeocodeAddressResponseEvent::class, PaymentMethodClickedEvent::class, ProfileSwitcherClickedEvent::class, ChangePersonaRequestSent::class, ChangePersonaErrorEvent::class, PersonaChangeResponseEvent::class, MapReadyEvent::class, ClickIdleCurrentLocationButtonEvent::class, DeeplinkReceivedEvent::class, CameraInZoneChangedEvent::class, ManualSelectionOriginResponseEvent::class, ManualSelectionOriginErrorEvent::class, HomeTimeslotsErrorEvent::class, ClickInactiveManualSelectionOriginDialogButtonEvent::class, ClickManualSelectionOriginListDialogCloseButtonEvent::class, ClickOriginWhitelistSelectedEvent::class, ClickSetDestinationEvent::class, ManualSelectionDestinationResponseEvent::class, ManualSelectionDestinationErrorEvent::class, ClickInactiveManualSelectionDestinationDialogButtonEvent::class, ClickManualSelectionDestinationListDialogCloseButtonEvent::class, ClickDestinationWhitelistSelectedEvent::class, ClickMapMarkerAnimationFinishedEvent::class, ClickMapMarkerAnimationCanceledEvent::class, PoiSelectedEvent::class, DropoffSuggestionClickEvent::class, DropoffSuggestionManualSelectionClickEvent::class, MapMoveToDropoffSuggestionFinishedEvent::class, ClickMapMarkerEvent::class, PickupDropoffBottomStateChangedEvent::class, ClickSetOnMapEvent::class, DestinationAddressPlaceDetailsRequestSentEvent::class, AddressPlaceDetailsResponseEvent::class, ClickOriginAddressBubbleViewEvent::class, ClickDestinationAddressBubbleViewEvent::class, ClickExitAppDialogPositiveEvent::class, ClickExitAppDialogNegativeEvent::class, ClickIdleChangePlusOneTypesDoneEvent::class, IdlePlusOneTypesErrorEvent::class, ClickSwapOriginAndDestinationEvent::class, SwapOriginAndDestinationFinishedEvent::class, OnActivePersonaChangedEvent::class, ClickOriginOutOfZoneButtonEvent::class, ClickDestinationOutOfZoneButtonEvent::class, ClickAddDestinationSuggestionToFavoriteEvent::class, ClickAddOriginSuggestionToFavoriteEvent::class, AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class, AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class, AddedFavoriteFinishedEvent::class, ClickToolbarWavButtonEvent::class, ClickPositiveWavConfirmationEvent::class, ClickNegativeWavConfirmationEvent::class, WavToggleUpdateResponseEvent::class, WavToggleUpdateErrorEvent::class, ClickIdleLocationButtonWithGpsTurnedOffEvent::class, ClickIdleEnableLocationServicesDialogPositiveEvent::class, ClickHomeTimeslotsErrorDialogOkEvent::class, ClickIdleEnableLocationServicesDialogNegativeEvent::class, PickupDropoffBottomStateInitEvent::class, ClickDismissPoiSelectionAnimationFinishedEvent::class, ClickDismissPoiSelectionAnimationCanceledEvent::class, ShowOriginManualSelectionBeforeProposalEvent::class, UpdatedPermittedAreasInEditOriginAddressEvent::class, UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent::class, UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class, ClickRefreshEmailVerificationEvent::class, ClickRefreshEmailVerificationFinishedEvent::class, ClickSearchDestinationAddressViewEvent::class, RefreshViewModelsFromLegacyEvent::class, ClickShowLineDetailsEvent::class, ClickCloseLineDetailsEvent::class, LegacyResetDropoffEvent::class, LegacyResetPickupEvent::class, NewPoiPageEvent::class])
/**
 * servicePolygonUseCase maps a point to its service polygon, if any. timeslotsUseCase receives the
 * origin whenever it is placed directly.
 */
class IdleEventHandler(
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val timeslotsUseCase: TimeslotsUseCase
) : BaseEventHandler(), StateEventHandler {

    // Applies a tapped origin suggestion. There are three outcomes: a favorite without coordinates
    // goes to a place-details request, a point inside a service polygon goes to manual selection,
    // and any other point becomes the origin directly, after which the flow moves on according to
    // the destination's state.
    override fun onClickOriginSuggestion(
        state: State<*>,
        event: ClickOriginSuggestionEvent
    ): State<*> {
        val editAddressStatePayload: EditIdleAddressStatePayload = editAddressPayloadOf(state)
        // The suggestion is stored before any branching, so every exit path carries it.
        editAddressStatePayload.selectedOriginSuggestion = event.payload
        val serializableFavorite: SerializableFavorite = event.payload.serializableFavorite
        // A coordinate of exactly 0.0 on either axis counts as "no coordinates", so such favorites
        // take the place-details request path below rather than being placed directly.
        if (serializableFavorite.latitude != 0.0 && serializableFavorite.longitude != 0.0) {
            val latLng: ViaLatLng = serializableFavorite.latLng
            val mapLatLng: LatLng? = LatLngUtils.toLatLng(latLng)
            val servicePolygon: ServicePolygon? = servicePolygonUseCase(mapLatLng)
            editAddressStatePayload.originSelectedPolygon = servicePolygon
            // The zoom is set before the polygon check, so it applies to both the manual-selection
            // and the direct-placement paths.
            editAddressStatePayload.cameraZoomLevel = 17.0f
            editAddressStatePayload.corePayload.originAddress.favouriteName = serializableFavorite.name
            // An origin is flagged as manually selected exactly when its point falls inside a
            // service polygon.
            editAddressStatePayload.corePayload.setIsOriginManuallySelected(servicePolygon != null)
            editAddressStatePayload.isInZone = isInZone(latLng.lat, latLng.lng)
            // When a polygon is found, the polygon label fills all three address fields. This
            // branch returns before setOriginLatLng and the timeslots update, so those stay
            // unchanged until the manual selection finishes.
            if (servicePolygon != null) {
                val addressEntity = AddressEntity(servicePolygon.label, servicePolygon.label, servicePolygon.label)
                editAddressStatePayload.originAddress = addressEntity
                // This key is also written on the no-coordinates path, so whichever of the two ran
                // last is the saved state that gets restored.
                stateMachine.savePreviousState("via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY", state)
                editAddressStatePayload.removeMarker(MarkerType.ORIGIN_MARKER)
                editAddressStatePayload.currentMapLocation = latLng
                return buildState(State.builder(SetOnMapOriginMovingToManualSelectionState::class.java).setPayload(editAddressStatePayload))
            }
            editAddressStatePayload.setOriginLatLng(latLng)
            // Timeslots follow the new origin only when it is placed directly. The polygon branch
            // above skips this.
            timeslotsUseCase.updateOrigin(latLng)
            val address = editAddressStatePayload.originAddress
            address.fullAddress = serializableFavorite.fullAddress
            // Favorite of point-of-interest type
            if (3 == serializableFavorite.type && mapLatLng != null) {
                editAddressStatePayload.originAddress = AddressEntity(
                    ObjectUtils.resolveOrElse({ getFavoriteName(serializableFavorite) }, serializableFavorite.desc)
                )
                // Analytics record this pickup as chosen from the list with the "poi" option.
                RequestedPickupDropoffEvent.getFromAnalyticsContext().setPickupSelectionOption("from_list", "poi")
                val poiEntity: PoiEntity? = PoiDataRepository.PoiBitmapFactory().getPoiEntity(mapLatLng)
                // Only public transport stops with a timetable branch off here. Any other POI
                // falls through to the destination check below with the POI-style address already
                // set.
                if (PoiEntityUtils.isPublicTransportWithTimetable(poiEntity)) {
                    editAddressStatePayload.originPoiEntity = poiEntity
                    return buildState(
                        if (state is SetOnMapInterface) OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java else OriginPoiPublicTransportWithTimetableSelectedState::class.java,
                        editAddressStatePayload
                    )
                }
            } else {
                val addressEntity2 = toAddressEntity(serializableFavorite)
                editAddressStatePayload.originAddress = addressEntity2
            }
            val destinationLatLng = editAddressStatePayload.destinationLatLng
            // Without a destination address, without destination coordinates, or with a
            // destination outside the zone, the flow goes to recompute permitted areas instead of
            // moving toward a proposal.
            if (editAddressStatePayload.destinationAddress == null || destinationLatLng == null || !isInZone(destinationLatLng.lat, destinationLatLng.lng)) {
                return stateMachine.buildState(State.builder(UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState::class.java).setPayload(state.payload))
            }
            editAddressStatePayload.corePayload.setKeyboardOpen(false)
            editAddressStatePayload.readyForProposal = true
            // When the setting is enabled the next state is SetDestinationState, otherwise
            // SetOriginState. In both cases the payload is already marked ready for proposal.
            return stateMachine.buildState(State.builder(if (!getManagers().settingsManager.isSettingEnabled()) SetOriginState::class.java else SetDestinationState::class.java).setPayload(editAddressStatePayload))
        } else {
            // The state is saved before moving on so it can be restored after the place-details
            // step.
            stateMachine.savePreviousState("via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY", state)
            val address = AddressEntity(serializableFavorite.name)
            editAddressStatePayload.originAddress = address
            // A place-details request resolves the coordinates. Until it does, the origin holds
            // only the favorite's name.
            return stateMachine.buildState(State.builder(RequestingOriginAddressPlaceDetailsState::class.java).setPayload(editAddressStatePayload).setReuseLastState(false))
        }
    }

    // Applies a reverse-geocoded origin address, but only while the current map location is in the
    // zone.
    override fun onOriginAddressResponse(state: State<*>, event: OriginAddressResponseEvent): State<*> {
        val idleStatePayload: IdleStatePayload = idlePayloadOf(state)
        // The zone check uses the current map location, not a location taken from the response, so
        // a response that arrives after the camera has left the zone is dropped.
        val isInZone = isInZone(idleStatePayload.currentMapLocation.lat, idleStatePayload.currentMapLocation.lng)
        if (isInZone) {
            val addressEntity = event.payload.address
            idleStatePayload.originAddress = addressEntity
        } else {
            // Outside the zone the origin is cleared instead of keeping the geocoded address.
            idleStatePayload.originAddress = null
        }
        idleStatePayload.isInZone = isInZone
        return if (state is IdleState<*>) {
            // Idle states are rebuilt as their own class, with reuse switched off, so the updated
            // address and zone flag take effect.
            val builder = State.builder(state.javaClass).setPayload(idleStatePayload).setReuseLastState(false)
            // Only SetDestinationState refreshes the predefined destination suggestions. Other
            // idle states keep their current list.
            if (state.javaClass == SetDestinationState::class.java) {
                idleStatePayload.destinationAddressesSuggestions = getPredefinedSuggestions(true, corePayloadOf(state))
            }
            stateMachine.buildState(builder)
        } else {
            // Non-idle states are rebuilt as the same class with their existing payload and reuse
            // switched on.
            stateMachine.buildState(State.builder(state.javaClass).setPayload(state.payload).setReuseLastState(true))
        }
    }

    // The out-of-zone destination button behaves the same as tapping the destination address view.
    override fun onClickDestinationOutOfZoneButton(state: State<*>, event: ClickDestinationOutOfZoneButtonEvent): State<*> {
        return onClickDestinationAddressView(state, event)
    }
}
