package via.rider.statemachine.eventhandlers

import android.location.Address
import com.ridewithvia.lou.saintlouis.R
import io.reactivex.p
import via.rider.features.poi.model.POISearchModel
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ListUtils
import via.rider.model.MarkerType
import via.rider.model.SerializableAddress
import via.rider.model.SerializableFavorite
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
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
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.util.LatLngUtils
import via.smvvm.payload.AlertDialogPayload
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

@AutoEventHandler(events = arrayOf(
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
    NewPoiPageEvent::class))
class IdleEventHandler(
    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository
) : BaseEventHandler(), StateEventHandler {

    companion object {

        private val logger: ViaLogger = ViaLogger.getLogger(IdleEventHandler::class.java)

        /**
         * This exposes the single companion logger shared by every instance of this handler.
         */
        fun getLogger(): ViaLogger {
            return logger
        }

    }

    // This gives one suggestion per POI, in the same order and with no filtering. The list is
    // sized to pois.size up front.
    private fun mapPoisToSuggestions(pois: List<POISearchModel>): Collection<SerializableSuggestion> {

        return ArrayList<SerializableSuggestion>(pois.size).also {
            pois.forEach { poi ->
                it.add(SerializableSuggestion(poi))
            }
        }
    }

    // Only history entries that pass isWithinDistance are kept, in their original order. For
    // example, with three entries of which two are within distance, the result is [HEADER_HISTORY,
    // first, second]. Null or empty history returns an empty list with no header.
    private fun buildHistorySuggestions(historyList: List<SerializableAddress>?): List<SerializableSuggestion> {
        val suggestions = ArrayList<SerializableSuggestion>()
        if (historyList.isNullOrEmpty()) {
            return suggestions
        }
        historyList.forEach {
            if (isWithinDistance(it.latitude, it.longitude)) {
                suggestions.add(SerializableSuggestion(it))
            }
        }

        // The header is inserted at index 0 after filtering, so an empty result never carries a
        // lone header.
        if (suggestions.size > 0) {
            // Section header goes first
            suggestions.add(0, SerializableSuggestion(SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY))
        }

        return suggestions
    }

    private fun combineFavoritesAndManualSelections(
        favorites: List<SerializableFavorite>?,
        manualSelections: List<SerializableSuggestion>?
    ): List<SerializableSuggestion> {
        val suggestions = ArrayList<SerializableSuggestion>()

        favorites?.forEach {
            val latLng = LatLngUtils.toLatLng(it.latLng)

            // The area check only counts once service polygons have been loaded. With an empty
            // polygon list nothing is treated as out of area, so every favorite with a usable
            // coordinate is kept.
            val outOfServiceArea = PolygonsUpdateDelegateModule.Companion.getInstance().getPolygons().isNotEmpty() &&
                    latLng != null && !LatLngUtils.isInServiceArea(latLng)
            val isFavorite = it.isHeaderForFavorite

            // Favorites whose stored latLng cannot be converted are always dropped, header entries
            // included. A favorite flagged isHeaderForFavorite is kept even when it lies outside
            // the service area.
            if (latLng != null && (isFavorite || !outOfServiceArea)) {
                suggestions.add(SerializableSuggestion(it))
            }
        }

        // Manual selections are appended after the favorites as given, with no area or distance
        // check, so their order follows the favorites.
        if (!manualSelections.isNullOrEmpty()) {
            suggestions.addAll(manualSelections)
        }

        // The favorites header is added only when at least one row survived. Null or empty inputs,
        // or every favorite being dropped, give an empty list with no header.
        if (suggestions.size > 0) {
            // Section header goes first
            suggestions.add(0, SerializableSuggestion(SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE))
        }

        return suggestions
    }

    // Each address becomes a suggestion carrying its prediction place id and data source. The
    // predicate below keeps only suggestions whose suggestionType is non-null.
    private fun mapAddressToSerializableSuggestion(addressList: List<Address>): List<SerializableSuggestion> {
        return if (!ListUtils.isEmpty(addressList)) {
            p.I(addressList)
                .O { address: Address ->
                    SerializableSuggestion(address, getPredictionPlaceId(address), getPredictionDataSource(address))
                }
                .w { suggestion: SerializableSuggestion -> suggestion.suggestionType != null }
                .d0()
                .r(emptyList())
                .c()
        } else {
            // An empty address list returns emptyList() without running the chain.
            emptyList()
        }
    }

    private fun buildIdleStateTransition(
        idleStatePayload: IdleStatePayload,
        pickupFirst: Boolean,
        stateClass: Class<out IdleState<*>>?,
        forceNotifyListeners: Boolean
    ): State<*> {
        var toStateClass = stateClass
        // An explicit stateClass always wins. Only when it is null does pickupFirst decide between
        // SetOriginState and SetDestinationState.
        if (toStateClass == null) {
            if (pickupFirst) {
                toStateClass = SetOriginState::class.java
            } else {
                toStateClass = SetDestinationState::class.java
            }
        }

        // Both markers are cleared whatever state is chosen, so the next idle state never starts
        // with pins from an earlier selection.
        idleStatePayload.removeMarker(MarkerType.ORIGIN_MARKER)
        idleStatePayload.removeMarker(MarkerType.DESTINATION_MARKER)

        // Going straight to the destination step shows up to three predefined suggestions. Going
        // to the origin step instead wipes every destination field.
        if (!pickupFirst) {
            var airportSuggestions = getPredefinedSuggestions(true, idleStatePayload.getCorePayload())
            val prunedAirportSuggestions = ArrayList<SerializableSuggestion>()

            if (!ListUtils.isEmpty(airportSuggestions)) {
                for (suggestion in airportSuggestions) {

                    // Section headers are removed so the short list holds only selectable places.
                    // For example, [HEADER_FAVORITE, A, B, HEADER_SUGGESTION, C, D] becomes [A, B,
                    // C].
                    val pruneSuggestionTypes =
                            listOf(
                                    SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE,
                                    SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY,
                                    SuggestionType.SUGGESTION_TYPE_HEADER_SUGGESTION
                            )

                    if (pruneSuggestionTypes.contains(suggestion.suggestionType).not()) {
                        prunedAirportSuggestions.add(suggestion)
                    }

                    // Keep at most three suggestions without headers
                    if (prunedAirportSuggestions.size >= 3) break
                }
                // The pruned list replaces the original only when the original had entries. An
                // empty list is passed on unchanged.
                airportSuggestions = prunedAirportSuggestions
            }
            idleStatePayload.setDestinationAddressesSuggestions(airportSuggestions)
        } else {
            // Reset destination search state
            idleStatePayload.setDestinationAddress(null)
            idleStatePayload.setDestinationLatLng(null)
            idleStatePayload.setDestinationFavorite(null)
            idleStatePayload.setDestinationPoiEntity(null)
            // The ready flag is cleared together with the destination fields, so the payload is
            // never left marked ready with no destination.
            idleStatePayload.setReadyForProposal(false)
            idleStatePayload.setDestinationManuallySelectedPolygon(null)
        }
        // The same payload object that was changed above is handed to the new state.
        // forceNotifyListeners is passed through unchanged.
        val stateBuilder = stateMachine.buildState(
            State.builder(toStateClass)
                .setPayload(idleStatePayload)
                .setForceNotifyListeners(forceNotifyListeners)
        )
        return stateBuilder
    }

    // The out-of-zone dialog has only a positive OK button and no negative choice.
    private fun buildOozErrorDialog(): AlertDialogPayload {
        return AlertDialogPayload.Builder()
                .setMessage(R.string.ooz_error_message)
                .setPositiveButton(R.string.ok)
                .build()
    }
}
