package via.rider.statemachine.eventhandlers

import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import io.reactivex.Observable
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.utils.ListUtils
import via.rider.model.SerializableAddress
import via.rider.model.SerializableFavorite
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
import via.rider.repository.FavoritesAddressRepository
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
import via.rider.statemachine.payload.CorePayload
import via.rider.util.FavoritesListUtils
import via.rider.util.address.AddressSuggestionProvider
import via.statemachine.annotations.AutoEventHandler

/**
 * Each class in this list is declared as an event handled by this class. An event used here has to
 * appear in this list.
 */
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
 * The POI controller is the only injected dependency. Favorites, distance and zone checks come
 * from BaseEventHandler.
 */
class IdleEventHandler(
    private val poiSuggestionsController: PoiSuggestionsController
) : BaseEventHandler(), StateEventHandler {

    // Returns a cold Observable, so each subscriber re-runs the filter over the given list.
    private fun filterAddresses(
        addressList: List<SerializableAddress>,
        inputText: String
    ): Observable<out SerializableAddress> {
        return Observable.fromIterable(addressList)
            .filter { address ->
                // Keep addresses whose name contains the typed input
                address.name?.contains(inputText, ignoreCase = true) == true
            }
    }

    private fun getFilteredAddressList(
        addressList: List<SerializableAddress>,
        inputText: String
    ): List<SerializableAddress> {
        // The ArrayList copy gives the caller its own list independent of the Rx pipeline.
        // blockingGet does not wait, since fromIterable is synchronous.
        return ArrayList(filterAddresses(addressList, inputText).toList().blockingGet())
    }

    // The local var shadows the parameter so the filtered list can replace it. The result may
    // still be null when the input was null.
    private fun filterSuggestionsByDistance(
        addressSuggestionsWithoutSearch: List<SerializableSuggestion>?,
        context: ViaLatLng?,
        minDistToCurrLoc: Int?
    ): List<SerializableSuggestion>? {
        var addressSuggestionsWithoutSearch = addressSuggestionsWithoutSearch
        // Filtering runs only when the list, the reference point and a positive minimum are all
        // present. Otherwise the input comes back unchanged, including null, so a zero or negative
        // minimum disables the distance check.
        if (addressSuggestionsWithoutSearch != null && context != null
            && minDistToCurrLoc != null
            && minDistToCurrLoc > 0
        ) {
            addressSuggestionsWithoutSearch =
                Observable.fromIterable(addressSuggestionsWithoutSearch)
                    .filter { serializableSuggestion ->
                        // Favorites with a position must be at least the given distance away; all others pass
                        if (serializableSuggestion.serializableFavorite != null
                            && serializableSuggestion.serializableFavorite.latLng != null
                        ) {
                            distanceBetween(context, serializableSuggestion.serializableFavorite.latLng) >= minDistToCurrLoc
                        } else {
                            true
                        }
                    }
                    .toList().blockingGet()
            return addressSuggestionsWithoutSearch
        }
        return addressSuggestionsWithoutSearch
    }

    // The result is a new mutable list, possibly empty, and never null.
    private fun filterFavoriteSuggestions(suggestionList: List<SerializableSuggestion>): List<SerializableSuggestion> {
        val favoriteSuggestionList: MutableList<SerializableSuggestion> = ArrayList()
        for (suggestion in suggestionList) {
            val isFavorite =
                suggestion.suggestionType === SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT
            val favorite = suggestion.serializableFavorite
            // Only favorite-element suggestions whose favorite type is 0, 1 or 2 are kept. Any
            // other type, or a missing favorite, is dropped while the input order is preserved.
            if (isFavorite && favorite != null && (favorite.type == 0 || favorite.type == 1 || favorite.type == 2)) {
                favoriteSuggestionList.add(suggestion)
            }
        }
        return favoriteSuggestionList
    }

    // Builds the favorites-plus-POIs list shown for the typed input. Home and work are added only
    // as a special case when the input is empty.
    private fun getFilteredFavoritesAndPOIs(
        favoritesAddressRepository: FavoritesAddressRepository,
        inputText: String
    ): List<SerializableFavorite> {
        val poiList =
            FavoritesListUtils.toFavoritesList(
                getCurrentFavorites(),
                Int.MIN_VALUE
            )
        // The result of toFavoritesList must be mutable for this append. POIs come after the
        // current favorites, in the name order set by legacyPoiList.
        poiList.addAll(legacyPoiList)
        // This cast holds because poiList contains only favorites. The later inserts at index 0
        // and 1 rely on the collected list accepting additions.
        val favoriteList =
            filterAddresses(poiList, inputText)
                .map { address -> address as SerializableFavorite }
                .toList()
                .blockingGet()
        // An empty input matches every named entry, because contains("") is true. Entries with a
        // null name are still dropped.
        if (TextUtils.isEmpty(inputText)) {
            val homeFavorite =
                favoritesAddressRepository.getHomeFavorite(
                    FavoritesListUtils.findHomeFavorite(getCurrentFavorites())
                )
            // The home and work entries are added only for empty input and only while their name
            // is empty. A named home or work entry is already among the name matches from poiList.
            if (TextUtils.isEmpty(homeFavorite.name)) {
                favoriteList.add(0, homeFavorite)
            }
            val workFavorite =
                favoritesAddressRepository.getWorkFavorite(
                    FavoritesListUtils.findWorkFavorite(getCurrentFavorites())
                )
            // Work is placed right after home when home was just added, otherwise after the first
            // match. For [A, B] with both unnamed, home gives [home, A, B] and work gives [home,
            // work, A, B]. With home named and no matches, work lands at index 0.
            if (TextUtils.isEmpty(workFavorite.name)) {
                // Work goes first or second in the list
                val position = if (favoriteList.size > 0) 1 else 0
                favoriteList.add(position, workFavorite)
            }
        }
        return favoriteList
    }

    // Unlike filterAddresses, this matches on the nested favorite's name and not the suggestion
    // itself.
    private fun filterSuggestions(
        suggestionList: List<SerializableSuggestion>,
        inputText: String
    ): Observable<out SerializableSuggestion> {
        return Observable.fromIterable(suggestionList)
            .filter { suggestion ->
                suggestion.serializableFavorite?.name?.contains(inputText, ignoreCase = true) == true
            }
    }

    private fun getFilteredSuggestionList(
        suggestionList: List<SerializableSuggestion>,
        inputText: String
    ): List<SerializableSuggestion> {
        // A null or empty list short-circuits to emptyList(), which is read-only. Non-empty input
        // yields a fresh ArrayList.
        return if (!ListUtils.isEmpty(suggestionList)) ArrayList(
            filterSuggestions(
                suggestionList,
                inputText
            ).toList().blockingGet()
        ) else emptyList()
    }

    private val legacyPoiList: List<SerializableFavorite>
        get() {
            val poiList: List<PoiEntity> =
                poiSuggestionsController.allPOIs
            return poiList.map { poiEntity ->
                poiSuggestionsController.toSerializableFavorite(poiEntity)
            }.sortedWith { first, second -> compareValues(first.name, second.name) }
        }

    private fun getAirportSuggestions(
        enable: Boolean,
        corePayload: CorePayload
    ): ArrayList<SerializableSuggestion>? {
        // When disabled, the result is null rather than an empty list, and callers must handle
        // both.
        if (enable) {
            return AddressSuggestionProvider.createAirportSuggestions(
                { point: LatLng? ->
                    if (point != null) isWithinAirportZone(point.latitude, point.longitude) else false
                },
                null,
                corePayload,
                PolygonsUpdateDelegateModule.getPolygons()
            )
        }
        return null
    }

}
