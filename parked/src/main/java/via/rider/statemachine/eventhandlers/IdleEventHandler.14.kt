package via.rider.statemachine.eventhandlers

import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.model.AddressEntity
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
import via.rider.statemachine.payload.MapMarkerType
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginPoiMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetOriginMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationSelectedState
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.util.PoiUtils
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

// Handles map marker clicks (points of interest and favorites) and the choice of origin and destination from them.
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
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val timeslotsUseCase: TimeslotsUseCase
) : BaseEventHandler(), StateEventHandler {

    companion object

    // Runs when the camera animation after a marker click ends. It picks the next state from the
    // marker type and the current state. Each branch writes the chosen place into the shared idle
    // payload before building the new state. Combinations that are not handled return the current
    // state unchanged.
    override fun handleMapMarkerAnimationFinished(
        state: State<*>,
        event: ClickMapMarkerAnimationFinishedEvent
    ): State<*> {
        // Fetched once and mutated in place by whichever branch runs. Every branch below reads and
        // writes this same payload object.
        val payload = getIdleStatePayload(state)
        return when (event.getPayload().markerType) {
            MapMarkerType.POI -> {
                // A missing poi leaves the current state unchanged. The elvis operator applies to
                // the whole run block, so a null result from the inner when also falls back to the
                // current state.
                event.getPayload().poi?.run {
                    // Inside run, latLng refers to the poi's own coordinates. The local copy wraps
                    // them so they can be stored as the current map location.
                    val latLng = ViaLatLng(latLng)

                    // The first matching type wins, so the specific moving-to-marker state is
                    // listed before the general SetDestinationState and SetOriginState branches. A
                    // state that is also one of those general types still takes this earlier
                    // branch.
                    when (state) {
                        is SetDestinationMovingToOriginPoiMarkerState -> {
                            // This branch stores the POI as the origin even though the state is a
                            // destination-setting state.
                            payload.originPoiEntity = this
                            // The POI title becomes the address text. AddressEntity is built from
                            // the title only, with no coordinates here.
                            payload.originAddress = AddressEntity(title)
                            payload.currentMapLocation = latLng

                            // Records that the pickup was chosen from a map POI.
                            RequestedPickupDropoffEvent.getFromAnalyticsContext().run {
                                setPickupSelectionOption(
                                    "map",
                                    "poi"
                                )
                            }

                            when {
                                // Public transport with a timetable picks the timetable state. In
                                // both outcomes, a state implementing SetOnMapInterface gets the
                                // on-map variant of the target state.
                                PoiUtils.isOriginPublicTransportWithTimetable(this) -> buildState(
                                    if (state is SetOnMapInterface) OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                    else OriginPoiPublicTransportWithTimetableSelectedState::class.java,
                                    payload
                                )

                                else -> buildState(
                                    if (state is SetOnMapInterface) OriginOnMapPoiMarkerSelectedState::class.java
                                    else OriginPoiMarkerSelectedState::class.java,
                                    payload
                                )
                            }
                        }

                        is SetDestinationState -> {
                            // The destination branch moves currentMapLocation and sets the address
                            // title. destinationLatLng is not written on the POI path.
                            payload.currentMapLocation = latLng
                            payload.destinationAddress = AddressEntity(title)
                            // Records the dropoff as chosen from a map POI and pushes the update
                            // back to the analytics context.
                            RequestedPickupDropoffEvent.getFromAnalyticsContext().run {
                                setDropoffSelectionOption("map", "poi")
                                pushToAnalyticsContext()
                            }

                            // Either flag is enough for the timetable path. A POI that has a
                            // destination timetable but is not flagged as public transport still
                            // gets a timetable state.
                            val isPublicTransport = PoiUtils.isDestinationPublicTransportWithTimetable(this)
                            val hasTimetable = PoiUtils.hasDestinationTimetable(this)
                            when {
                                isPublicTransport || hasTimetable -> {
                                    // Public transport poi with timetable selected.
                                    payload.destinationPoiEntity = event.getPayload().poi
                                    buildState(
                                        if (state is SetOnMapInterface) DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                        else DestinationPoiPublicTransportWithTimetableSelectedState::class.java,
                                        payload
                                    )
                                }

                                else -> {
                                    payload.destinationPoiEntity = event.getPayload().poi
                                    buildState(
                                        if (state is SetOnMapInterface) DestinationOnMapPoiMarkerSelectedState::class.java
                                        else DestinationPoiMarkerSelectedState::class.java,
                                        payload
                                    )
                                }
                            }
                        }

                        is SetOriginState -> {
                            // Records the pickup as chosen from a map POI before the origin fields
                            // change.
                            RequestedPickupDropoffEvent.getFromAnalyticsContext().run {
                                setPickupSelectionOption("map", "poi")
                                pushToAnalyticsContext()
                            }

                            // Set before branching, so both the timetable and the plain-marker
                            // states carry the POI title as the origin address.
                            payload.originAddress = AddressEntity(title)

                            when {
                                // Only the plain-marker path below moves currentMapLocation to the
                                // POI. The timetable path keeps the map location it already had
                                // and only records the POI entity and title.
                                PoiUtils.isOriginPublicTransportWithTimetable(this) -> {
                                    payload.originPoiEntity = event.getPayload().poi
                                    buildState(
                                        if (state is SetOnMapInterface) OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java
                                        else OriginPoiPublicTransportWithTimetableSelectedState::class.java,
                                        payload
                                    )
                                }

                                else -> {
                                    payload.originPoiEntity = this
                                    payload.currentMapLocation = latLng
                                    buildState(
                                        if (state is SetOnMapInterface) OriginOnMapPoiMarkerSelectedState::class.java
                                        else OriginPoiMarkerSelectedState::class.java,
                                        payload
                                    )
                                }
                            }
                        }

                        else -> {
                            // A POI marker finishing in any other state changes nothing. The
                            // payload was only read, not written.
                            state
                        }
                    }
                } ?: state
            }

            // Favorite markers carry coordinates directly, so origin and destination latitude and
            // longitude are written instead of a POI entity.
            MapMarkerType.FAVORITE -> {
                when (state) {
                    is SetOriginMovingToFavoriteMarkerState -> {
                        // The favorite is dereferenced with !! here, so a marker event without a
                        // favorite throws NullPointerException. The later favorite branches skip
                        // the update instead.
                        val latLng = event.getPayload().favorite!!.latLng
                        // The timeslot use case is told about the new origin before the payload is
                        // updated and the next state is chosen.
                        timeslotsUseCase.onOriginChanged(latLng)
                        payload.originLatLng = latLng
                        payload.originAddress = event.getPayload().favorite!!.toAddressEntity()
                        // Selection tracking is done before the manual origin handling, which
                        // decides the next state.
                        trackFavoriteSelectionFromMap(event.getPayload().favorite!!, state)
                        // The result of handleManualOriginSelection becomes the next state.
                        // googleStyleLatLng!! throws if the favorite's coordinates have no such
                        // form.
                        handleManualOriginSelection(state, payload, latLng.googleStyleLatLng!!)
                    }

                    is SetOnMapDestinationMovingToFavoriteMarkerState -> {
                        // The same favorite is read again for tracking, address and the polygon
                        // check. Each read asserts it is present.
                        val latLng = event.getPayload().favorite!!.latLng

                        trackFavoriteSelectionFromMap(event.getPayload().favorite!!, state)
                        payload.destinationLatLng = latLng
                        payload.destinationAddress = event.getPayload().favorite!!.toAddressEntity()
                        // A non-null polygon result reuses the normal set-destination click path
                        // through a built ClickSetDestinationEvent that carries the favorite's
                        // coordinates. A null result skips that path and goes straight to
                        // SetOnMapDestinationSelectedState.
                        if (servicePolygonUseCase.invoke(latLng.googleStyleLatLng) != null) {
                            onClickSetDestination(
                                state, Event.Builder(
                                    ClickSetDestinationEvent::class.java
                                )
                                    .setPayload(latLng).build() as ClickSetDestinationEvent
                            )
                        } else {
                            // No address entity is passed here; the destination payload is built
                            // from the state and the favorite's coordinates only.
                            val destinationPayload = createDestinationPayload(state, null, latLng)
                            // The built state is marked ready for proposal directly, without going
                            // through onClickSetDestination.
                            destinationPayload.isReadyForProposal = true
                            stateMachine.buildState(
                                State.builder(SetOnMapDestinationSelectedState::class.java)
                                    .setPayload(destinationPayload)
                            )
                        }
                    }

                    is SetDestinationMovingToOriginFavoriteMarkerState -> {
                        // A missing favorite leaves origin fields untouched, but the machine still
                        // moves to SetDestinationState with the unchanged payload.
                        event.getPayload().favorite?.run {
                            trackFavoriteSelectionFromMap(this, state)
                            val latLng = latLng
                            // Origin changes from a favorite always notify the timeslot use case,
                            // including this origin chosen while setting the destination.
                            timeslotsUseCase.onOriginChanged(latLng)
                            payload.originLatLng = latLng
                            payload.originAddress = toAddressEntity()
                        }
                        // After the origin is taken from the favorite, control returns to setting
                        // the destination.
                        stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload))
                    }

                    is SetOriginState -> {
                        // A missing favorite still rebuilds SetOriginState from the unchanged
                        // payload. The state is re-entered rather than left as is.
                        event.getPayload().favorite?.run {
                            trackFavoriteSelectionFromMap(this, state)
                            val latLng = latLng
                            // Same notification as the other origin paths, so timeslots follow
                            // every origin taken from a favorite.
                            timeslotsUseCase.onOriginChanged(latLng)
                            payload.originLatLng = latLng
                            payload.originAddress = toAddressEntity()
                        }
                        return stateMachine.buildState(State.builder(SetOriginState::class.java).setPayload(payload))
                    }

                    is SetDestinationState -> {
                        // A missing favorite still rebuilds SetDestinationState. Only destination
                        // fields change here; the timeslot use case is only told about origin
                        // changes.
                        event.getPayload().favorite?.run {
                            trackFavoriteSelectionFromMap(this, state)
                            payload.destinationLatLng = latLng
                            payload.destinationAddress = toAddressEntity()
                        }
                        return stateMachine.buildState(State.builder(SetDestinationState::class.java).setPayload(payload))
                    }

                    else -> state
                }
            }

            else -> state
        }
    }

}
