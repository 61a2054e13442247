package via.rider.statemachine.eventhandlers

import androidx.compose.runtime.internal.StabilityInferred
import com.google.android.gms.maps.model.CameraPosition
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.usecase.ServiceAreaUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.ManualSelectionLocation
import via.rider.infra.utils.ListUtils
import via.rider.infra.utils.ObjectUtils
import via.rider.model.InactiveDialogDetails
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.statemachine.analytics.events.proposal.ProposalAnalyticsLog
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
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.ManualSelectionInactiveDestinationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionDestinationState
import via.rider.statemachine.states.idle.map.DestinationMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.MovingToPreviousOriginLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithLineDetailsSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithLineDetailsSelectedState
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState
import via.statemachine.State
import via.statemachine.analytics.AnalyticsContext
import via.statemachine.annotations.AutoEventHandler

@StabilityInferred(parameters = 0)
@AutoEventHandler(
    events =
        arrayOf(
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
        ),
)
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController,
    private val serviceAreaUseCase: ServiceAreaUseCase,
    private val timeslotsUseCase: TimeslotsUseCase,
) : BaseEventHandler(), StateEventHandler {
    companion object {
        // Key under which the state before showing line details is saved
        const val PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY =
            "via.rider.statemachine.eventhandlers.IdleEventHandler.PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY"

        /**
         * Callers mutate the payload this returns. When the state already holds an
         * IdleStatePayload, the same object comes back, so edits also change that state's payload.
         * A PrescheduleState gets a fresh payload carrying only origin, destination and current
         * map location. Any other state gets an empty one.
         */
        private fun getIdleStatePayload(state: State<*>): IdleStatePayload {
            return state.payload as? IdleStatePayload ?: if (state is PrescheduleState) {
                // Assumes a PrescheduleState always carries a PrescheduleStatePayload; any other
                // payload type throws ClassCastException here.
                val p = state.payload as PrescheduleStatePayload
                IdleStatePayload(p.originAddress, p.destinationAddress, p.currentMapLocation)
            } else {
                IdleStatePayload()
            }
        }

        /**
         * Builds a fresh payload from the given state and overrides only the destination and, when
         * supplied, the map location.
         */
        fun createDestinationPayload(
            state: State<*>,
            manualSelectionWhitelist: ManualSelectionLocation?,
            currentLocation: ViaLatLng?,
        ): IdleStatePayload {
            val result =
                IdleStatePayload().copy(state)

            // Assigned even when null, so a null whitelist entry leaves no destination location in
            // the result.
            result.destinationLocation = manualSelectionWhitelist
            // A null currentLocation keeps whatever map location the copy produced.
            currentLocation?.let { result.currentMapLocation = it }

            return result
        }
    }

    // The order of checks matters. An inactive service wins over everything, then a multi-entry
    // list may open the drop-down, and only then is a single location picked.
    override fun onManualSelectionDestinationResponse(
        state: State<*>,
        event: ManualSelectionDestinationResponseEvent,
    ): State<*> {
        val stateMachine = stateMachine
        val payload =
            getIdleStatePayload(state)

        // Check if the manual selection service is inactive
        if (!event.payload.isServiceActive) {
            // Only this branch stores the dialog text, so the inactive state is the only one that
            // receives it.
            payload.manualSelectionInactiveDialogDetails =
                InactiveDialogDetails(
                    event.payload.serviceInactiveErrorHeader,
                    event.payload.serviceInactiveErrorBody,
                )

            return stateMachine.buildState(
                State.builder(ManualSelectionInactiveDestinationState::class.java)
                    .setPayload(payload),
            )
        }

        // More than one manual selection option - show whitelist drop down dialog
        val isManualSelectionLocationsEmpty =
            ListUtils.isEmpty(event.payload.locations)
        // Non-empty and not exactly one means two or more entries, for example 3 locations. A
        // single entry never opens the drop-down.
        if (!isManualSelectionLocationsEmpty && event.payload.locations.size != 1) {
            // With several entries but this flag off, the code falls through and silently takes
            // the first entry. With 3 locations and the flag false, locations[0] becomes the
            // destination.
            if (event.payload.isShowManualSelectionAtDropoff) {
                payload.whitelistResponse = event.payload

                return stateMachine.buildState(
                    State.builder(ShowManualSelectionDestinationState::class.java)
                        .setPayload(payload),
                )
            }
        }

        // Otherwise use the first manual selection option, if any, as destination location
        var destinationLocation: ManualSelectionLocation? = null
        // An empty list leaves destinationLocation null, so the destination location ends up unset
        // rather than failing.
        if (!isManualSelectionLocationsEmpty) {
            destinationLocation = event.payload.locations[0]
        }

        // Pickup-first settings go to SetOriginState even though a destination was just chosen.
        // Only dropoff-first goes to SetDestinationState. The payload is rebuilt from the original
        // state, not from the local payload.
        return this.buildState(
            State.builder(
                if (!getManagers().settingsManager.isDropoffFirst()) SetOriginState::class.java else SetDestinationState::class.java,
            )
                .setPayload(
                    createDestinationPayload(state, destinationLocation, null),
                ),
        )
    }

    override fun onClickShowLineDetails(
        state: State<*>,
        event: ClickShowLineDetailsEvent,
    ): State<*> {
        // Saved under the shared key so the line-details state can later be left back to exactly
        // this state.
        stateMachine.savePreviousState(PUBLIC_TRANSPORTATION_TIMETABLE_STATE_KEY, state)

        val nextState =
            stateMachine.buildState(
                State.builder(
                    if (state is SetOriginState) {
                        // `is` also matches subclasses of SetOriginState. Every other state,
                        // including destination and unrelated idle states, opens the destination
                        // variant.
                        OriginPoiPublicTransportWithLineDetailsSelectedState::class.java
                    } else {
                        DestinationPoiPublicTransportWithLineDetailsSelectedState::class.java
                    },
                )
                    .setPayload(state.payload),
            )
        return nextState
    }

    // Builds the idle state for the pickup/dropoff bottom sheet's initial setup, also when coming
    // from a PrescheduleState.
    override fun onPickupDropoffBottomStateInit(
        state: State<*>,
        event: PickupDropoffBottomStateInitEvent,
    ): State<*> {
        val payload =
            getIdleStatePayload(state)
        payload.bottomSheetState = 4
        // Inverted so that buildIdleState receives pickup-first rather than dropoff-first.
        val isPickupFirst = !getManagers().settingsManager.isDropoffFirst()

        // Take the current map location from the preschedule payload when it is missing
        if (payload.currentMapLocation == null) {
            // Only a PrescheduleState provides a fallback. For other states a missing map location
            // stays null.
            if (state is PrescheduleState) {
                payload.currentMapLocation = (state.payload as PrescheduleStatePayload).currentMapLocation
            }
        }
        return this.buildIdleState(payload, isPickupFirst, null, true)
    }

    override fun onMapMoveCanceled(
        state: State<*>,
        event: MapMoveCanceledEvent,
    ): State<*> {
        // Assumes this event always carries a CameraPosition; any other payload throws
        // ClassCastException.
        val cameraPosition = event.payload as CameraPosition

        val latLng = ViaLatLng(cameraPosition.target.latitude, cameraPosition.target.longitude)
        // These updates run before the state checks below. Timeslots always receive the camera
        // target, even when the state is returned unchanged. When the state already holds an
        // IdleStatePayload, that shared payload is updated too.
        val payload = getIdleStatePayload(state)
        payload.currentMapLocation = latLng
        timeslotsUseCase.setCurrentLocation(latLng)

        // Default used only by the SetDestinationAfterProposalState branch; the other matched
        // branches overwrite it.
        var nextStateClass: Class<out IdleState<*>?> = SetDestinationState::class.java

        // After a proposal the rider stays in destination selection, so only the destination
        // suggestions are refreshed and the next state stays SetDestinationState.
        if (state is SetDestinationAfterProposalState) {
            val paySuggestions = this.getSuggestions(true, this.getCorePayload(state))
            payload.destinationAddressesSuggestions = paySuggestions
        } else if (state.javaClass == DestinationMapReadyAndMovingState::class.java) {
            // This exact-class match excludes subclasses of DestinationMapReadyAndMovingState.
            // Here the camera target also becomes the origin. For example, a camera stopped at
            // (40.7, -74.0) sets both currentMapLocation and originLatLng to that point.
            payload.originLatLng = latLng
            nextStateClass = if (getManagers().settingsManager.isDropoffFirst()) {
                SetDestinationState::class.java
            } else {
                SetOriginState::class.java
            }
        } else if (
            ObjectUtils.isInstanceOfAny(
                state,
                SetOriginMapMovingState::class.java,
                MovingToPreviousOriginLocationState::class.java,
                SetDestinationMapMovingState::class.java,
            )
        ) {
            // The three map-moving states share one rule: dropoff-first returns to destination
            // entry, otherwise to origin entry.
            nextStateClass = if (getManagers().settingsManager.isDropoffFirst()) {
                SetDestinationState::class.java
            } else {
                SetOriginState::class.java
            }
        } else {
            // A cancelled move in any other state causes no transition. The location and timeslot
            // updates above still apply.
            return state
        }

        // Reuse is turned off here, while onResetDestination turns it on. A cancelled move
        // therefore builds a new state object carrying the updated payload.
        val newNextState =
            stateMachine.buildState(
                State.builder(nextStateClass)
                    .setReuseLastState(false)
                    .setPayload(payload),
            )
        return newNextState
    }

    // Restarts the destination step and its analytics flow. The payload is passed on as obtained
    // and keeps its current contents.
    override fun onResetDestination(
        state: State<*>,
        event: ResetDestinationEvent,
    ): State<*> {
        val stateMachine = stateMachine
        val payload =
            getIdleStatePayload(state)

        // Clearing the proposal log first keeps values from an earlier proposal out of the
        // restarted flow.
        val analyticsContext = AnalyticsContext.getInstance()
        analyticsContext.clearAllForAnalyticsLog(ProposalAnalyticsLog::class.java)
        val data = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // The flow start time is reset to now and pushed back, so later requested pickup/dropoff
        // data is timed from this reset.
        data.flowStartTs = System.currentTimeMillis()
        data.pushToAnalyticsContext()

        // With reuse enabled the builder may hand back the last SetDestinationState instead of
        // creating a new one.
        return stateMachine.buildState(
            State.builder(SetDestinationState::class.java)
                .setReuseLastState(true)
                .setPayload(payload),
        )
    }
}
