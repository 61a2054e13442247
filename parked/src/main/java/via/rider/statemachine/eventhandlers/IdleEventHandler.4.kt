package via.rider.statemachine.eventhandlers

import android.location.Address
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.ride.ManualSelectionLocation
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.AddressEntity
import via.rider.model.MarkerType
import via.rider.model.ProposalDeeplinkWrapper
import via.rider.model.SerializableSuggestion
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
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.RequestingManualSelectionDestinationPolygonState
import via.rider.statemachine.states.idle.RequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.SetOnMapRequestingManualSelectionDestinationPolygonState
import via.rider.statemachine.states.idle.SetOnMapRequestingManualSelectionOriginPolygonState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.statemachine.states.loading.MapLoadingWithDeeplinkState
import via.rider.statemachine.states.proposal.ProcessingProposalDeeplinkState
import via.smvvm.payload.AlertDialogPayload
import via.smvvm.payload.IPayloadWithAlertDialog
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
        NewPoiPageEvent::class,
    ]
)
class IdleEventHandler(
    private val timeslotsUseCase: TimeslotsUseCase,
    private val extraPassengersRepository: ExtraPassengersRepository,
    private val heartBeatManager: HeartBeatManagerKT,
    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository,
) : BaseEventHandler(), StateEventHandler {
    companion object {
        private fun State<*>.getIdleStatePayload(): IdleStatePayload {
            // Unchecked cast: throws ClassCastException if the state's payload is not an
            // IdleStatePayload.
            return statePayload as IdleStatePayload
        }
    }

    // Opens the proposal deeplink, or shows an error dialog when it is invalid or a ride is already active.
    private fun handleProposalDeeplink(
        proposalDeeplink: ProposalDeeplinkWrapper,
        state: State<*>,
        statePayload: Any?,
    ): State<*> {
        // Holds the message for the error dialog; only the invalid, in-pickup and in-ride branches
        // produce a value here.
        val errorMessageId =
            if (proposalDeeplink.isValid()) {
                // Pickup is checked before ride, so if both report true the pickup message is
                // shown.
                if (heartBeatManager.isInPickup()) {
                    R.string.deeplinking_already_in_pickup_msg
                } else if (heartBeatManager.isInRide()) {
                    R.string.deeplinking_already_in_ride_msg
                } else {
                    // An explicitly passed IdleStatePayload wins. Otherwise the current state's
                    // payload is cast, which throws ClassCastException if it is not an
                    // IdleStatePayload.
                    val idleStatePayload =
                        (statePayload as? IdleStatePayload
                            ?: state.getIdleStatePayload())
                    // This return leaves the function from inside the if-expression, so a valid
                    // deeplink while idle never reaches the dialog code below.
                    return buildState(
                        ProcessingProposalDeeplinkState::class.java,
                        idleStatePayload.setProposalDeeplink(proposalDeeplink),
                    )
                }
            } else {
                R.string.deeplinking_wrong_link_msg
            }
        // Falls back to the current state's payload when no payload was passed in.
        val payload = statePayload ?: state.statePayload
        // The error dialog is attached only when the passed-in statePayload implements
        // IPayloadWithAlertDialog. When statePayload is null, the state is rebuilt with its own
        // payload and no dialog is set here.
        if (statePayload is IPayloadWithAlertDialog) {
            statePayload.alertDialogPayload =
                AlertDialogPayload.Builder()
                    .setMessage(errorMessageId)
                    .build()
        }
        // A MapLoadingWithDeeplinkState is rebuilt through buildMapLoadingState. Every other state
        // is rebuilt as its own class, carrying the error dialog when one was attached.
        return if (state is MapLoadingWithDeeplinkState) {
            buildMapLoadingState(state)
        } else {
            stateMachine.buildState(State.builder(state::class.java).setPayload(payload))
        }
    }

    private fun getManualSelectionDestinationStateClass(): Class<out IdleState<*>> {
        return when {
            // Returning from a set-on-map screen selects the set-on-map polygon request state, so
            // that flow is kept after the polygon arrives.
            stateMachine.isPreviousStateInstanceOf(SetOnMapInterface::class.java) ->
                SetOnMapRequestingManualSelectionDestinationPolygonState::class.java

            else -> RequestingManualSelectionDestinationPolygonState::class.java
        }
    }

    private fun getManualSelectionOriginStateClass(): Class<out IdleState<*>> {
        return when {
            // Same rule as for destination: a previous SetOnMapInterface state selects the
            // set-on-map origin variant.
            stateMachine.isPreviousStateInstanceOf(SetOnMapInterface::class.java) ->
                SetOnMapRequestingManualSelectionOriginPolygonState::class.java

            else -> RequestingManualSelectionOriginPolygonState::class.java
        }
    }

    private fun popSavedManualSelectionState(): State<*>? {
        // The manual-selection key takes priority; the map-marker key is looked up only when the
        // first lookup returns null.
        return stateMachine.popSavedPreviousStateByKey(
            "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MANUAL_SELECTION_SAVED_STATE_KEY",
        )
            ?: stateMachine.popSavedPreviousStateByKey(
                "via.rider.statemachine.eventhandlers.IdleEventHandler.CLICK_MAP_MARKER_SAVED_STATE_KEY",
            )
    }

    private fun applyManualSelectionOrigin(
        idleStatePayload: IdleStatePayload,
        selectedManualSelectionWhitelist: ManualSelectionLocation?,
    ): IdleStatePayload {
        if (selectedManualSelectionWhitelist != null) {
            // Timeslots are pointed at the chosen whitelist point so they match the origin stored
            // on the payload below.
            timeslotsUseCase.updateOriginLocation(
                selectedManualSelectionWhitelist.latlng,
            )
            idleStatePayload.originLatLng = selectedManualSelectionWhitelist.latlng
            val originLabel = idleStatePayload.originManuallySelectedPolygon.label
            // The address joins the polygon label and the whitelist label with a comma. For
            // example, "Downtown" and "North Gate" give "Downtown, North Gate".
            val finalAddressString = originLabel + ", " + selectedManualSelectionWhitelist.label
            idleStatePayload.originAddress =
                AddressEntity(finalAddressString, finalAddressString, originLabel)
        }
        // The manual-selection flag is true exactly when a whitelist location was given. A null
        // argument clears the flag but leaves the previous origin lat/lng and address untouched.
        idleStatePayload.setIsOriginManuallySelected(
            selectedManualSelectionWhitelist !=
                null,
        )
        // The same payload instance is mutated and returned; no copy is made.
        return idleStatePayload
    }

    private fun getPredictionDataSource(address: Address): String? {
        // Returns null when the Address has no extras bundle or the key is absent.
        return address.extras?.getString(
            "via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_DATA_SOURCE",
            null,
        )
    }

    private fun getPredictionPlaceId(address: Address): String? {
        // Returns null when the Address has no extras bundle or the key is absent.
        return address.extras?.getString(
            "via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID",
            null,
        )
    }

    private fun buildEditDestinationState(
        idleStatePayload: IdleStatePayload,
        originLoc: LatLng?,
        showErrorDialog: Boolean,
    ): State<*> {
        val editPayload: EditIdleAddressStatePayload = EditIdleAddressStatePayload(idleStatePayload)
        // The keyboard is opened on entry so the rider can type the destination immediately.
        editPayload.corePayload.keyboardOpen = true
        if (showErrorDialog) {
            // The out-of-zone dialog cannot be cancelled, so it is dismissed only through its OK
            // button.
            editPayload.corePayload.alertDialogPayload =
                AlertDialogPayload.Builder()
                    .setMessage(com.ridewithvia.lou.saintlouis.R.string.out_of_zone_desc)
                    .setPositiveButton(com.ridewithvia.lou.saintlouis.R.string.ok)
                    .setCancelable(false)
                    .build()
        }
        // Predefined suggestions fill the list before the rider types anything.
        editPayload
            .destinationAddressesSuggestions = getPredefinedSuggestions(true, idleStatePayload.corePayload)
        // originLoc must be non-null here, or the !! throws a NullPointerException.
        editPayload
            .setMarker(MarkerType.ORIGIN_MARKER, originLoc!!)
        // Text typed into an earlier EditDestinationAddressState in history is carried over, so
        // reopening the editor keeps the rider's query.
        val previousEditPayloadToCopy =
            stateMachine
                .getStateInHistoryByClassType(
                    EditDestinationAddressState::class.java,
                ) as EditIdleAddressStateInterface?
        previousEditPayloadToCopy?.let {
            // This cast throws if the state found in history holds a payload other than
            // EditIdleAddressStatePayload.
            val previousPayload = it.statePayload as EditIdleAddressStatePayload
            editPayload.destinationAddressInputText =
                previousPayload.destinationAddressInputText
        }
        return stateMachine.buildState(
            State.builder(EditDestinationAddressState::class.java).setPayload(editPayload),
        )
    }

    private fun buildSetOriginState(idleStatePayload: IdleStatePayload): State<*> {
        // Entering SetOriginState closes the keyboard and marks the payload ready for a proposal;
        // the passed payload is modified in place.
        idleStatePayload.corePayload.keyboardOpen = false
        idleStatePayload.readyForProposal = true
        return stateMachine.buildState(
            State.builder(
                SetOriginState::class.java,
            ).setPayload(idleStatePayload),
        )
    }

    private fun SerializableSuggestion.isFavoriteLocationValid(): Boolean =
        serializableFavorite.latLng.isValid()
}
