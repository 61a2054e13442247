package via.rider.statemachine.eventhandlers

import via.rider.controllers.PoiSuggestionsController
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.model.AddressEntity
import via.rider.model.MarkerType
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.repository.repository.RepositoriesContainer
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
import via.rider.statemachine.payload.MapMarkerType
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToManualSelectionState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToOriginManualSelectionState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToManualSelectionState
import via.rider.statemachine.states.idle.map.SetOriginMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.util.PoiEntityUtils
import via.rider.util.LatLngUtils
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

/**
 * This list names every event routed to this handler, grouped by feature. Each event added here
 * needs a matching handler.
 */
@AutoEventHandler(
    events = [
        // Activity
        KeyboardVisibilityChangeEvent::class,

        ClickActivityBackButtonEvent::class,

        // Suggestions and address views
        OriginSuggestionsWithDetailsEvent::class,
        DestinationSuggestionsWithDetailsEvent::class,
        ClickOriginSuggestionEvent::class,
        ClickDestinationSuggestionEvent::class,
        ClickSetOriginEvent::class,
        ClickOriginAddressViewEvent::class,
        ClickDestinationAddressViewEvent::class,

        // Map
        MapMoveStartedEvent::class,
        MapMoveFinishedEvent::class,
        MapMoveCanceledEvent::class,

        //Reset
        ResetOriginEvent::class,
        ResetDestinationEvent::class,
        ClickClearOriginAddressInputEvent::class,

        // Address Input
        OriginAddressSuggestionsResponseEvent::class,
        DestinationAddressSuggestionsResponseEvent::class,
        ClickClearDestinationAddressInputEvent::class,
        OriginAddressInputEditedEvent::class,
        DestinationAddressInputEditedEvent::class,

        //Passengers
        ClickIdleAddPassengerEvent::class,
        ClickIdleRemovePassengerEvent::class,

        //Address responses
        OriginAddressResponseEvent::class,
        DestinationGeocodeAddressResponseEvent::class,

        // Payment method
        PaymentMethodClickedEvent::class,

        // Profile switch
        ProfileSwitcherClickedEvent::class,
        ChangePersonaRequestSent::class,
        ChangePersonaErrorEvent::class,
        PersonaChangeResponseEvent::class,

        MapReadyEvent::class,

        ClickIdleCurrentLocationButtonEvent::class,

        // Deeplink Event
        DeeplinkReceivedEvent::class,

        CameraInZoneChangedEvent::class,

        // manual selection
        ManualSelectionOriginResponseEvent::class,
        ManualSelectionOriginErrorEvent::class,
        HomeTimeslotsErrorEvent::class,
        ClickInactiveManualSelectionOriginDialogButtonEvent::class,
        ClickManualSelectionOriginListDialogCloseButtonEvent::class,
        ClickOriginWhitelistSelectedEvent::class,

        // Destination manual selection events
        ClickSetDestinationEvent::class,
        ManualSelectionDestinationResponseEvent::class,
        ManualSelectionDestinationErrorEvent::class,
        ClickInactiveManualSelectionDestinationDialogButtonEvent::class,
        ClickManualSelectionDestinationListDialogCloseButtonEvent::class,
        ClickDestinationWhitelistSelectedEvent::class,

        // Click marker map animations
        ClickMapMarkerAnimationFinishedEvent::class,
        ClickMapMarkerAnimationCanceledEvent::class,

        // POI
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

        // Exit app dialog
        ClickExitAppDialogPositiveEvent::class,
        ClickExitAppDialogNegativeEvent::class,

        ClickIdleChangePlusOneTypesDoneEvent::class,
        IdlePlusOneTypesErrorEvent::class,

        ClickSwapOriginAndDestinationEvent::class,
        SwapOriginAndDestinationFinishedEvent::class,

        OnActivePersonaChangedEvent::class,

        // Out of zone confirmation
        ClickOriginOutOfZoneButtonEvent::class,
        ClickDestinationOutOfZoneButtonEvent::class,

        // Add suggestion to favorites
        ClickAddDestinationSuggestionToFavoriteEvent::class,
        ClickAddOriginSuggestionToFavoriteEvent::class,

        AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class,
        AddedFavoriteFinishedEvent::class,

        // WAV toggle
        ClickToolbarWavButtonEvent::class,
        ClickPositiveWavConfirmationEvent::class,
        ClickNegativeWavConfirmationEvent::class,
        WavToggleUpdateResponseEvent::class,
        WavToggleUpdateErrorEvent::class,

        //Turn on location from idle
        ClickIdleLocationButtonWithGpsTurnedOffEvent::class,

        // Location services dialog and timeslots error dialog
        ClickIdleEnableLocationServicesDialogPositiveEvent::class,
        ClickHomeTimeslotsErrorDialogOkEvent::class,
        ClickIdleEnableLocationServicesDialogNegativeEvent::class,

        // Bottom sheet state
        PickupDropoffBottomStateInitEvent::class,

        // Dismiss POI selection animation events
        ClickDismissPoiSelectionAnimationFinishedEvent::class,
        ClickDismissPoiSelectionAnimationCanceledEvent::class,

        // Manual origin selection
        ShowOriginManualSelectionBeforeProposalEvent::class,

        //areas polygon
        UpdatedPermittedAreasInEditOriginAddressEvent::class,
        UpdatedPermittedAreasAfterSelectedOriginAddressSuggestionEvent::class,
        UpdatedPermittedAreasAfterClickToEditOriginAddressEvent::class,

        // Email verification
        ClickRefreshEmailVerificationEvent::class,
        ClickRefreshEmailVerificationFinishedEvent::class,

        //Destination search view entry
        ClickSearchDestinationAddressViewEvent::class,

        // Sync viewmodels from legacy
        RefreshViewModelsFromLegacyEvent::class,

        // Public transport line details
        ClickShowLineDetailsEvent::class,
        ClickCloseLineDetailsEvent::class,

        // Legacy reset
        LegacyResetDropoffEvent::class,
        LegacyResetPickupEvent::class,

        // POI pages
        NewPoiPageEvent::class
    ]
)
/**
 * Handles events in the idle flow, where origin and destination are chosen on the map, by search,
 * by suggestion or from favorites. Each handler returns the next state, or the same one when the
 * event does not apply.
 */
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val drawerController: DrawerRouter
) : BaseEventHandler(),
    StateEventHandler {

    // Turns a click on a POI or favorite map marker into the next origin or destination state.
    override fun handleClickMapMarker(state: State<*>, event: ClickMapMarkerEvent): State<*> {
        // While the trip details drawer screen is showing, marker clicks do nothing. The incoming
        // state is returned unchanged, without building a new one.
        if (drawerController.currentScreen().value is TripDetailsDrawerScreen) {
            return state
        }

        // This single payload object is changed in place by the branches that use it and handed to
        // the state they build. Its field writes must happen before buildState.
        val payload = state.getIdleStatePayload()

        // POI and merged POI markers are handled alike. Favorites have their own branch. Any other
        // marker type leaves the state as it is.
        return when (event.payload.markerType) {
            MapMarkerType.POI, MapMarkerType.MERGED_POI -> {
                val poi = event.payload.poi
                // Origin-setting states and destination states other than SetOnMapDestinationState
                // share this path. SetOnMapDestinationState goes to the next branch instead. Even
                // from a destination state, this path fills the origin fields and leads to origin
                // states.
                if (state is SetOriginState || (state is SetDestinationState && state !is SetOnMapDestinationState)) {
                    // The marker position goes through toViaLatLng and back to toLatLng before the
                    // polygon lookup. The !! means a POI marker click must carry a marker, or this
                    // throws a NullPointerException.
                    val polygon = servicePolygonUseCase.invoke(
                        LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                            .let(LatLngUtils::toLatLng)
                    )
                    val appConfigurationMap = RepositoriesContainer.getInstance().riderConfigurationRepository.appConfigurationMap
                    val hasPublicTransportLines = appConfigurationMap?.shouldShowPublicTransportLineDetails() ?: false
                    // When no service polygon covers the marker, or public transport line details
                    // are switched on, the POI itself becomes the origin. In that case the polygon
                    // manual-selection path below is never reached. A missing app configuration
                    // map counts as switched off.
                    if (polygon == null || hasPublicTransportLines) {
                        payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                        payload.originPoiEntity = poi
                        // Every branch that moves the camera to a clicked marker sets zoom level
                        // 17.0f.
                        payload.cameraZoomLevel = 17.0f
                        // POIs that are public transport with a timetable get their own states.
                        // SetOnMapInterface states pick the on-map variant of each.
                        return if (PoiEntityUtils.isPublicTransportWithTimetable(poi)) {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                } else {
                                    OriginPoiPublicTransportWithTimetableSelectedState::class.java
                                },
                                payload
                            )
                        } else {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    OriginOnMapPoiMarkerSelectedState::class.java
                                } else {
                                    OriginPoiMarkerSelectedState::class.java
                                },
                                payload
                            )
                        }
                    }

                    // Past the early return, polygon is known to be non-null here. Its label fills
                    // all three fields of the origin address.
                    payload.originSelectedPolygon = polygon
                    payload.cameraZoomLevel = 17.0f
                    // Once the origin comes from a polygon, it is flagged as manually selected.
                    payload.corePayload.setIsOriginManuallySelected(true)
                    val mapCenterLatLng = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                    // The zone check uses the marker position, which also becomes the new map
                    // location.
                    payload.isInZone = isInZone(mapCenterLatLng.lat, mapCenterLatLng.lng)
                    payload.originAddress = AddressEntity(polygon.label, polygon.label, polygon.label)
                    payload.currentMapLocation = mapCenterLatLng
                    buildState(
                        State.builder(
                            SetOnMapOriginMovingToManualSelectionState::class.java
                        ).setPayload(payload)
                    )
                } else if (state is SetOnMapDestinationState) {
                    val mapCenterLatLng = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                    // Unlike the lookup above, the raw marker position is passed here without
                    // conversion.
                    val polygon = servicePolygonUseCase.invoke(event.payload.marker!!.position)

                    // Without a covering polygon, the clicked POI becomes the destination instead
                    // of a polygon selection.
                    if (polygon != null) {
                        // The payload is read from the state again rather than reusing payload.
                        // Every change in this block goes into newPayload.
                        val newPayload = state.getIdleStatePayload()
                        newPayload.cameraZoomLevel = 17.0f
                        newPayload.currentMapLocation = mapCenterLatLng

                        // This fires only with the manual-origin-selection setting on and a state
                        // that is not a SetOnMapInterface. Then the clicked polygon sets the
                        // origin, even though the current state is a destination one. Otherwise it
                        // sets the destination.
                        val targetState: Class<out State<*>> = if (appSessionManager.settingsManager.isManualOriginSelectionEnabled() && state !is SetOnMapInterface) {
                            newPayload.originSelectedPolygon = polygon
                            newPayload.corePayload.setIsOriginManuallySelected(true)
                            newPayload.isInZone = isInZone(mapCenterLatLng.lat, mapCenterLatLng.lng)
                            newPayload.originAddress = AddressEntity(polygon.label, polygon.label, polygon.label)
                            SetOnMapDestinationMovingToOriginManualSelectionState::class.java
                        } else {
                            newPayload.destinationManuallySelectedPolygon = polygon
                            newPayload.corePayload.setIsDestinationManuallySelected(true)
                            newPayload.destinationAddress = AddressEntity(polygon.label, polygon.label, polygon.label)
                            // The destination marker is removed only when the polygon becomes the
                            // destination, not when it becomes the origin.
                            newPayload.removeMarker(MarkerType.DESTINATION_MARKER)
                            // The current state is kept under a fixed string key. Whatever reads
                            // it back must use exactly the same key, or the lookup will not find
                            // it.
                            stateMachine.savePreviousState(
                                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
                                state
                            )
                            SetOnMapDestinationMovingToManualSelectionState::class.java
                        }

                        buildState(
                            State.builder(targetState)
                                .setPayload(newPayload)
                        )
                    } else {
                        payload.cameraZoomLevel = 17.0f
                        payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                        payload.destinationPoiEntity = poi
                        // poi may be null here, in which case the address is built from a null
                        // title.
                        payload.destinationAddress = AddressEntity(poi?.title)

                        // The dropoff selection option is recorded as map/poi only on this path.
                        // Polygon selection and favorite clicks do not set it.
                        RequestedPickupDropoffEvent.getFromAnalyticsContext().setDropoffSelectionOption("map", "poi")

                        // The destination states mirror the origin ones. Timetable POIs are
                        // separated from other POIs, and each has an on-map variant.
                        if (PoiEntityUtils.isPublicTransportWithTimetable(poi)) {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                } else {
                                    DestinationPoiPublicTransportWithTimetableSelectedState::class.java
                                },
                                payload
                            )
                        } else {
                            buildState(
                                if (state is SetOnMapInterface) {
                                    DestinationOnMapPoiMarkerSelectedState::class.java
                                } else {
                                    DestinationPoiMarkerSelectedState::class.java
                                },
                                payload
                            )
                        }
                    }
                } else {
                    // Any other state is rebuilt as its own class with the last state reused. The
                    // click then has no visible effect.
                    stateMachine.buildState(State.builder(state::class.java).setReuseLastState(true))
                }
            }
            MapMarkerType.FAVORITE -> {
                val favorite = event.payload.favorite
                if (state is SetOriginState) {
                    payload.cameraZoomLevel = 17.0f
                    payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)
                    payload.originFavorite = favorite

                    stateMachine.buildState(
                        State.builder(
                            if (stateMachine.getPreviousState<State<*>>() is SetOnMapInterface) {
                                SetOnMapOriginMovingToFavoriteMarkerState::class.java
                            } else {
                                SetOriginMovingToFavoriteMarkerState::class.java
                            }
                        ).setPayload(payload)
                    )
                } else if (state is SetDestinationState) {
                    // This is only a default. The manual-origin-selection check below can replace
                    // it.
                    var targetState: Class<out State<*>> = if (stateMachine.getPreviousState<State<*>>() is SetOnMapInterface) {
                        SetOnMapDestinationMovingToFavoriteMarkerState::class.java
                    } else {
                        SetDestinationMovingToFavoriteMarkerState::class.java
                    }

                    payload.cameraZoomLevel = 17.0f
                    payload.currentMapLocation = LatLngUtils.toViaLatLng(event.payload.marker!!.position)

                    // With manual origin selection on and a non-on-map state, a favorite clicked
                    // while setting the destination is applied as the origin. This overrides the
                    // target chosen above.
                    if (appSessionManager.settingsManager.isManualOriginSelectionEnabled() && state !is SetOnMapInterface) {
                        payload.originFavorite = favorite
                        targetState = SetDestinationMovingToOriginFavoriteMarkerState::class.java
                    } else {
                        payload.destinationFavorite = favorite
                        // destinationFavorite is always replaced, even by null. destinationAddress
                        // changes only when a favorite is present, so a null favorite leaves the
                        // earlier address in place.
                        if (favorite != null) {
                            payload.destinationAddress = toAddressEntity(favorite)
                        }
                    }

                    stateMachine.buildState(
                        State.builder(targetState)
                            .setPayload(payload)
                    )
                } else {
                    // States that set neither origin nor destination ignore favorite clicks.
                    stateMachine.buildState(State.builder(state::class.java).setReuseLastState(true))
                }
            }
            else -> {
                // Marker types other than POI, merged POI and favorite are ignored.
                stateMachine.buildState(State.builder(state::class.java).setReuseLastState(true))
            }
        }
    }
}
