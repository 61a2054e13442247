package via.rider.statemachine.eventhandlers

import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.infra.utils.ObjectUtils
import via.rider.model.AddressEntity
import via.rider.model.MarkerType
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SuggestionType
import via.rider.repository.PoiDataRepository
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
import via.rider.statemachine.states.idle.SetDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToManualSelectionState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressPlaceDetailsState
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.util.LatLngUtils
import via.rider.util.PoiEntityUtils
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

    /** Manual selection events for [EditOriginAddressState] */
    ManualSelectionOriginResponseEvent::class,
    ManualSelectionOriginErrorEvent::class,
    HomeTimeslotsErrorEvent::class,
    ClickInactiveManualSelectionOriginDialogButtonEvent::class,
    ClickManualSelectionOriginListDialogCloseButtonEvent::class,
    ClickOriginWhitelistSelectedEvent::class,
    ClickSetDestinationEvent::class,

    /** Manual selection events for [EditDestinationAddressState] */
    ManualSelectionDestinationResponseEvent::class,
    ManualSelectionDestinationErrorEvent::class,
    ClickInactiveManualSelectionDestinationDialogButtonEvent::class,
    ClickManualSelectionDestinationListDialogCloseButtonEvent::class,
    ClickDestinationWhitelistSelectedEvent::class,

    /** POI On Map Event */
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

    /** Swap Pickup Dropoff */
    ClickSwapOriginAndDestinationEvent::class,
    SwapOriginAndDestinationFinishedEvent::class,

    /** Profile handling */
    OnActivePersonaChangedEvent::class,

    /** Out of Zone events */
    ClickOriginOutOfZoneButtonEvent::class,
    ClickDestinationOutOfZoneButtonEvent::class,

    /** Favorite Locations Section */
    ClickAddDestinationSuggestionToFavoriteEvent::class,
    ClickAddOriginSuggestionToFavoriteEvent::class,
    AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class,
    AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class,
    AddedFavoriteFinishedEvent::class,

    // WAV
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

    // Pre-Proposal
    ShowOriginManualSelectionBeforeProposalEvent::class,

    // Origin Address Edit events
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
/**
 * This handler maps idle-screen events to the next state; its only injected dependency is the
 * service polygon lookup.
 */
class IdleEventHandler(
    private val servicePolygonUseCase: ServicePolygonUseCase
) : BaseEventHandler(), StateEventHandler {

    // There are three outcomes. A suggestion without a valid favorite location triggers a
    // place-details request. A favorite inside a service polygon moves the map to manual
    // selection. Any other favorite is set directly as the destination, then leads to a timetable
    // POI state, a destination state, or origin editing.
    override fun onClickDestinationSuggestion(
        state: State<*>,
        event: ClickDestinationSuggestionEvent
    ): State<*> {

        var nextState: State<*>
        val payload = editAddressPayloadOf(state)
        val selectedSuggestion = event.payload
        // The selected suggestion is stored before branching, so every resulting state carries it.
        payload.selectedDestinationSuggestion = selectedSuggestion
        val favoriteSuggestion =
            SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT == selectedSuggestion.suggestionType
        val placeSuggestion =
            SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT == selectedSuggestion.suggestionType
        // An exception thrown by isFavoriteLocationValid is mapped to false. A failing check
        // therefore takes the place-details request path rather than crashing.
        val hasValidAddress =
            ObjectUtils.resolveOrElse({ isFavoriteLocationValid(selectedSuggestion) }, false)!!
        if (hasValidAddress) {
            // Look up the service polygon containing the favorite location
            val favoriteLocation = selectedSuggestion.serializableFavorite
            payload.destinationFavorite = favoriteLocation
            val favoriteLatLng = favoriteLocation.latLng
            val favoriteLocationLatLng = LatLngUtils.toLatLng(favoriteLatLng)
            // The result is null when no service polygon contains the location. That null decides
            // the branch below and also the manual-selection flag.
            val selectedPolygon = servicePolygonUseCase(favoriteLocationLatLng)
            payload.destinationManuallySelectedPolygon = selectedPolygon
            // This zoom level is set before the polygon branch, so it applies whether or not a
            // polygon was found.
            payload.cameraZoomLevel = 17.0f
            // The manual-selection flag mirrors whether a containing polygon was found.
            payload.corePayload.setIsDestinationManuallySelected(selectedPolygon != null)

            val originLatLng = payload.originLatLng
            if (selectedPolygon != null) {
                // Inside a polygon, its label fills all three address fields; the favorite's own
                // name and description are not used.
                payload.destinationAddress = AddressEntity(
                    selectedPolygon.label, selectedPolygon.label, selectedPolygon.label)

                // The destination marker is cleared. The origin marker is re-placed only when the
                // origin converts to a non-null LatLng; otherwise it is left as it was.
                payload.removeMarker(MarkerType.DESTINATION_MARKER)

                if (originLatLng != null) {
                    val originLocationLatLng = LatLngUtils.toLatLng(originLatLng)
                    if (originLocationLatLng != null) {
                        payload.setMarker(MarkerType.ORIGIN_MARKER, originLocationLatLng)
                    }
                }

                // The map target is the favorite's coordinates, not the polygon's, so the moving
                // state animates toward the favorite itself.
                payload.currentMapLocation = favoriteLatLng
                // The saved-state key is the same one the place-details branch uses, so whichever
                // path runs last overwrites the single saved slot.
                stateMachine.savePreviousState(
                    "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
                    state)
                nextState = buildState(State
                    .builder(SetOnMapDestinationMovingToManualSelectionState::class.java)
                    .setPayload(payload))
            } else {
                // Proceed without saving
                val name = favoriteLocation.name
                // Favorite-element suggestions always show the description. Other suggestions show
                // the name, falling back to the description when the name is empty.
                val addressTitle = if (favoriteSuggestion || TextUtils.isEmpty(name)) favoriteLocation.desc else name
                payload.destinationAddress = AddressEntity(addressTitle)
                payload.destinationAddress.fullAddress = favoriteLocation.fullAddress
                payload.destinationLatLng = favoriteLatLng
                if (favoriteSuggestion) {
                    // Only favorite-element suggestions also write the destination into the core
                    // payload; other suggestion types change only this payload.
                    payload.corePayload.destinationAddress = toAddressEntity(favoriteLocation)
                }

                // poi implementation - has to be dropoff selection
                if (3 == favoriteLocation.type
                    && favoriteLocationLatLng != null
                ) {
                    // The analytics tag is set before the timetable check. A POI favorite is
                    // therefore recorded as a list dropoff even when it falls through to the
                    // normal flow below.
                    RequestedPickupDropoffEvent.getFromAnalyticsContext()
                        .setDropoffSelectionOption("from_list", "poi")

                    // The POI entity is looked up by the favorite's coordinates, which the
                    // enclosing condition has already checked for null.
                    val poiEntity = PoiDataRepository.PoiBitmapFactory().getPoiEntity(favoriteLocationLatLng)
                    if (PoiEntityUtils.isPublicTransportWithTimetable(poiEntity, false)) {
                        payload.destinationPoiEntity = poiEntity
                        payload.currentMapLocation = favoriteLatLng

                        // An on-map current state keeps the on-map variant of the timetable POI
                        // state. All other states get the list variant.
                        val viewModelClass = if (state is SetOnMapInterface) {
                            DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                        } else {
                            DestinationPoiPublicTransportWithTimetableSelectedState::class.java
                        }
                        // Returning here skips the permitted-area check and leaves the keyboard
                        // state and suggestion lists as they were.
                        return buildState(viewModelClass, payload)
                    }
                }

                // When the service area state has no value, the permitted polygon list is empty.
                val permittedArea = PolygonsUpdateDelegateModule.PermittedPolygonsProvider.getInstance()
                    .getServiceAreaState().value
                val currentPermittedPolygons = permittedArea?.polygons ?: emptyList()

                val originLocationCoordinates: LatLng? = if (originLatLng != null) {
                    LatLng(originLatLng.lat, originLatLng.lng)
                } else {
                    null
                }

                // The origin must have an address plus coordinates that are non-null, not empty
                // and inside the current permitted polygons. Otherwise the handler falls through
                // to origin editing with the keyboard open.
                if (payload.originAddress != null
                    && originLocationCoordinates != null
                    && !LatLngUtils.isEmpty(originLocationCoordinates)
                    && LatLngUtils.isInsidePolygons(currentPermittedPolygons, originLocationCoordinates))
                {
                    // From SetDestinationState this moves to the suggestion location. From any
                    // other state it stays in destination editing, with the dialog built by
                    // buildOozErrorDialog attached.
                    if (state is SetDestinationState) {
                        nextState = buildState(State
                            .builder(SetDestinationMovingToSuggestionLocationState::class.java)
                            .setPayload(payload))
                    } else {
                        payload.alertDialogPayload = buildOozErrorDialog()
                        nextState = buildState(State
                            .builder(EditDestinationAddressState::class.java)
                            .setPayload(payload))
                    }

                    return nextState
                }

                // The keyboard is marked open because the flow continues into typing the origin
                // address.
                payload.corePayload.isKeyboardOpen = true

                // Set previous destination as origin inside new views
                val corePayload = corePayloadOf(state)
                // Origin suggestions are copied from the destination list only when the origin has
                // no suggestions, no address and no coordinates. This must run before the
                // destination list is replaced below, or the copy would pick up the predefined
                // list instead.
                if (payload.originAddressesSuggestions == null &&
                    payload.originAddress == null && originLatLng == null) {
                    payload.originAddressesSuggestions = payload.destinationAddressesSuggestions
                }

                // After the copy above, the destination list is reset to the predefined
                // suggestions for the next edit.
                payload.destinationAddressesSuggestions = getPredefinedSuggestions(true, corePayload)

                // move state to EditOriginAddressState
                nextState = stateMachine.buildState(State
                    .builder(EditOriginAddressState::class.java)
                    .setPayload(payload))
            }
        } else {
            // The current state is saved before the place-details request so it can be restored
            // under the manual-selection key.
            stateMachine.savePreviousState(
                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
                state)
            nextState = stateMachine.buildState(
                State.builder(RequestingDestinationAddressPlaceDetailsState::class.java)
                    .setPayload(editAddressPayloadOf(state).setSelectedDestinationSuggestion(selectedSuggestion))
                    .setReuseLastState(false)
            )
        }

        return nextState
    }
}
