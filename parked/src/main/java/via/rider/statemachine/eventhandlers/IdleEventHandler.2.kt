package via.rider.statemachine.eventhandlers

import androidx.compose.runtime.internal.StabilityInferred
import com.google.maps.android.SphericalUtil
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.interfaces.CorePayloadHolder
import via.rider.model.AddressEntity
import via.rider.model.LocationSelectionState
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SerializableFavorite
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
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginFavoriteMarkerState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInEditOriginAddressState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.statemachine.State
import via.statemachine.annotations.AutoEventHandler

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
    ]
)
/**
 * Handles the idle-screen events listed in the annotation above. It uses the service polygon
 * lookup, timeslots and predefined POIs to fill origin and destination.
 */
class IdleEventHandler(
    private val servicePolygonUseCase: ServicePolygonUseCase,
    private val timeslotsUseCase: TimeslotsUseCase,
    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository,
) : BaseEventHandler(), StateEventHandler {

    private fun trackFavoriteSelectionFromMap(
        favSer: SerializableFavorite, state: State<*>,
    ) {
        val analyticsContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
        // Only these two states count as a pickup selection. Any other state, including ones
        // unrelated to destination, is tracked as a dropoff.
        val locationSelectionState = if (state !is SetOriginState && state !is SetDestinationMovingToOriginFavoriteMarkerState) {
            LocationSelectionState.DROPOFF
        } else {
            LocationSelectionState.PICKUP
        }
        // The selection is recorded before the push so that the pushed context includes it.
        analyticsContext.selectFavoriteFromMap(favSer.type, locationSelectionState)
        analyticsContext.pushToAnalyticsContext()
    }

    private fun setDestinationFromCameraPosition(cameraPosition: ViaLatLng, idleStatePayload: IdleStatePayload) {
        idleStatePayload.destinationLatLng = cameraPosition
        // inZone is shared by origin and destination, so it reflects whichever side was set from
        // the camera last.
        idleStatePayload.inZone = isInZone(
            cameraPosition.lat,
            cameraPosition.lng,
        )
        // A null polygon is stored as well, which clears any polygon chosen earlier. The address
        // below is only replaced when a polygon is found, so otherwise the previous destination
        // address stays.
        val polygon = servicePolygonUseCase(cameraPosition.getGoogleStyleLatLng())
        // The destination polygon is kept on the core payload, while the origin polygon is kept on
        // the idle payload itself.
        idleStatePayload.corePayload.destinationManuallySelectedPolygon = polygon
        polygon?.let {
            // The polygon label fills all three address fields.
            idleStatePayload.destinationAddress = AddressEntity(
                polygon.label,
                polygon.label,
                polygon.label,
            )
        }
    }

    // Sets the origin to the camera position, with the same zone, polygon and address rules as the
    // destination. It also refreshes timeslots for the new position.
    private fun setOriginFromCameraPosition(cameraPosition: ViaLatLng, idleStatePayload: IdleStatePayload) {
        idleStatePayload.originLatLng = cameraPosition

        idleStatePayload.inZone = isInZone(
            cameraPosition.lat,
            cameraPosition.lng,
        )
        val polygon = servicePolygonUseCase(cameraPosition.getGoogleStyleLatLng())
        idleStatePayload.originSelectedPolygon = polygon
        polygon?.let {
            idleStatePayload.originAddress = AddressEntity(
                polygon.label,
                polygon.label,
                polygon.label,
            )
        }
        // Timeslots are refreshed for every new origin, even when no polygon contains it. This
        // runs after the payload fields are set.
        timeslotsUseCase.updateFor(cameraPosition)
    }

    // Replaces the address suggestions in the origin suggestion list with favorites whose text
    // matches the origin input. The list is changed in place, so callers see the result through
    // the payload. A null suggestion list, no address suggestions, or no matching favorites all
    // leave it untouched.
    private fun mergeOriginAddressSuggestions(editIdleAddressStatePayload: EditIdleAddressStatePayload) {
        val deviceAddressesSuggestions = editIdleAddressStatePayload.originAddressesSuggestions
        if (deviceAddressesSuggestions != null) {
            val addressesSuggestionsOnly = deviceAddressesSuggestions.toSuggestionList()
            // Recent and favorite lists are passed empty, so only favorites matching the input
            // text can come back from the merge below.
            val recentAddressesSuggestionsOnly = emptyList<SerializableSuggestion>()
            val favoriteAddressesSuggestionsOnly = emptyList<SerializableSuggestion>()
            val favoritesAddressRepository = repositoriesContainer.favoritesAddressRepository
            // A null input is matched as an empty string, so favorites are still looked up before
            // the user types anything.
            val originAddressInputText = editIdleAddressStatePayload.originAddressInputText ?: ""
            val favoriteSuggestions = getAddressAndPredefinedSuggestionsList(
                recentAddressesSuggestionsOnly,
                favoriteAddressesSuggestionsOnly,
                getMatchingFavorites(favoritesAddressRepository, originAddressInputText),
                emptyList(),
                emptyList(),
                null,
                300,
                0,
                0,
            ).toSuggestionList()

            // Put the favorite suggestions where the first address suggestion was found
            if (addressesSuggestionsOnly.isNotEmpty() && favoriteSuggestions.isNotEmpty()) {
                // Entries are matched by their toString text, ignoring case, so a differently
                // typed entry with the same text also counts as a match. When nothing matches, the
                // list is left exactly as it was.
                val index = deviceAddressesSuggestions.indexOfFirst {
                    it.toString().equals(addressesSuggestionsOnly.first().toString(), ignoreCase = true)
                }

                if (index >= 0) {
                    // The index was taken before this removal, and the favorites go in at that
                    // index. Every address suggestion is dropped rather than only the matching
                    // one. For example, if the list is H, A1, A2 and A1, A2 are its address
                    // suggestions, the index is 1, the removal leaves H, and the result is H, F1,
                    // F2.
                    deviceAddressesSuggestions.removeAll(addressesSuggestionsOnly)
                    deviceAddressesSuggestions.addAll(index, favoriteSuggestions)
                }
            }
        }
    }

    private fun getPredefinedSuggestions(addAirports: Boolean, corePayload: CorePayload): List<SerializableSuggestion> {
        // The origin position is only passed for the three states that already have an origin.
        // Every other state searches without one.
        val originLatLng: ViaLatLng? = if (stateMachine.isStateInstanceOf(SetDestinationState::class.java) ||
            stateMachine.isStateInstanceOf(UpdatePermittedAreasAfterSelectingOriginAddressSuggestionState::class.java) ||
            stateMachine.isStateInstanceOf(UpdatePermittedAreasInEditOriginAddressState::class.java)
        ) {
            // This cast relies on each of the three states above carrying an IdleStatePayload.
            // Adding a state to the check without such a payload throws here.
            val idleStatePayload = stateMachine.state.payload as IdleStatePayload
            idleStatePayload.originLatLng
        } else {
            null
        }
        // The search uses an empty term and an empty list, so the result comes only from the
        // repository's current predefined POIs and the origin.
        return getSuggestionsForSearchTerm(
            stateMachine.state,
            "",
            ArrayList(),
            predefinedSuggestedPoisRepository.predefinedSuggestedPois.value,
            originLatLng,
            300,
            0,
            0,
        )
    }

    // Returns null when the payload is missing or does not hold a core payload.
    private fun corePayloadOf(state: State<*>): CorePayload? {
        val payload = state.payload
        return if (payload is CorePayloadHolder) payload.corePayload else null
    }

    // Great-circle distance in meters between the two points.
    private fun distanceTo(fromLoc: ViaLatLng, toLoc: ViaLatLng): Double =
        SphericalUtil.computeDistanceBetween(fromLoc.getGoogleStyleLatLng(), toLoc.getGoogleStyleLatLng())

    // Returns the state's own payload only for edit-address states holding an
    // EditIdleAddressStatePayload. Otherwise it returns a new payload built from the state's core
    // payload, and changes to that payload are not written back to the state.
    private fun editAddressPayloadOf(state: State<*>): EditIdleAddressStatePayload =
        if (state is EditIdleAddressStateInterface && state.payload != null && state.payload is EditIdleAddressStatePayload) {
            state.payload as EditIdleAddressStatePayload
        } else {
            EditIdleAddressStatePayload(
                corePayloadFromState(state),
            )
        }
}
