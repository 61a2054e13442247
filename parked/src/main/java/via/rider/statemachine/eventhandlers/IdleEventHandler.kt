package via.rider.statemachine.eventhandlers

import android.location.Address
import android.text.TextUtils

import androidx.annotation.VisibleForTesting

import via.rider.ViaRiderApplication
import via.rider.controllers.PoiSuggestionsController
import via.rider.features.common.drawer.DrawerController
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.extra_passengers.analytics.PassengerCountChangedAnalyticsLog
import via.rider.features.extra_passengers.analytics.PassengerCountChangedSource
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.poi.model.POISearchModel
import via.rider.features.service_area.usecase.GetManualSelectionPolygonByLocationUseCase
import via.rider.features.service_area.usecase.GetPolygonByLocationUseCase
import via.rider.features.service_area.usecase.UpdatePolygonBlockerByOriginLocationUseCase
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.features.timeslots.di.TimeslotsEntryPoint
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ListUtils
import via.rider.infra.utils.ObjectUtils
import via.rider.managers.HeartBeatManagerKT
import via.rider.managers.HeartBeatManagerProvider
import via.rider.model.AddressEntity
import via.rider.model.SerializableAddress
import via.rider.model.SerializableFavorite
import via.rider.model.SerializableSuggestion
import via.rider.repository.PredefinedSuggestedPoisModuleEntryPoint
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
import via.statemachine.State
import via.statemachine.StateMachine
import via.statemachine.annotations.AutoEventHandler

/**
 * Lists the event classes this handler declares. A newly handled event type needs an entry here as
 * well.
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
 * Outside tests this constructor is to be treated as private, as the annotation states.
 */
class IdleEventHandler @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE) constructor(
        stateMachine: StateMachine,
        private val mPoiSuggestionsController: PoiSuggestionsController,
        private val mGetManualSelectionPolygonByLocationUseCase: GetManualSelectionPolygonByLocationUseCase,
        private val mGetPolygonByLocationUseCase: GetPolygonByLocationUseCase,
        private val mPolygonsUpdateDelegate: PolygonsUpdateDelegate,
        private val mUpdatePolygonBlockerByOriginLocation: UpdatePolygonBlockerByOriginLocationUseCase
) : BaseEventHandler(stateMachine), StateEventHandler {

    // These are resolved from the application instance while the handler is being constructed.
    // ViaRiderApplication.getInstance() must already be usable at that point, including in tests
    // that call the constructor.
    private val timeslotsUseCase: TimeslotsUseCase = TimeslotsEntryPoint.get(ViaRiderApplication.getInstance())
    private val extraPassengersRepository: ExtraPassengersRepository = ExtraPassengersModule.get(ViaRiderApplication.getInstance())
    private val drawerController: DrawerController = DrawerEntryPoint.get(ViaRiderApplication.getInstance())
    // Taken from a provider rather than the constructor, so tests cannot pass their own instance
    // through the constructor.
    private val heartBeatManager: HeartBeatManagerKT = HeartBeatManagerProvider.get()
    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository = PredefinedSuggestedPoisModuleEntryPoint.getPredefinedSuggestedPoisModuleEntryPoint().getPredefinedSuggestedPoisRepository()

    // Builds one page of the suggestion list. currentPage is compared with 1 for the first page
    // and with totalPages for the last, so pages count from 1.
    private fun getAddressAndPredefinedSuggestionsList(
            addressSuggestions: List<Address>,
            poiSuggestions: List<POISearchModel>,
            favorites: List<SerializableFavorite>,
            addressHistory: List<SerializableAddress>,
            airports: List<SerializableSuggestion>,
            suggestionsCenter: ViaLatLng?,
            suggestionsRadius: Int?,
            currentPage: Int,
            totalPages: Int
    ): List<SerializableSuggestion> {

        // Airports are merged into favorites before the distance filter. They therefore obey the
        // same center and radius and sit in the favorites group at the top of page 1.
        val filteredFavoritesList =
                filterSuggestionsByDistance(combineFavoritesAndManualSelections(favorites, airports), suggestionsCenter, suggestionsRadius)

        // History passes the same center and radius filter as favorites.
        val filteredHistorySuggestions =
                filterSuggestionsByDistance(buildHistorySuggestions(addressHistory), suggestionsCenter, suggestionsRadius)

        // Address and POI results are only converted, never distance-filtered, unlike favorites
        // and history.
        val filteredAddressSuggestions =
                mapAddressesToSuggestions(addressSuggestions)

        val filteredPoiSuggestions =
                mapPoisToSuggestions(poiSuggestions)

        // Favorites and history only lead the first page; address results close the last one
        return object : ArrayList<SerializableSuggestion>() {
            // With totalPages 3, page 1 holds favorites, history and POIs, page 2 holds only POIs,
            // and page 3 holds POIs then addresses. A single page (1 of 1) gets all four groups in
            // that order. If totalPages is 0 while currentPage is 1, address results never appear.
            init {
                if (currentPage == 1) {
                    addAll(filteredFavoritesList)
                    addAll(filteredHistorySuggestions)
                }
                addAll(filteredPoiSuggestions)
                if (currentPage == totalPages) {
                    addAll(filteredAddressSuggestions)
                }
            }
        }
    }

    private fun markSuggestionAddedToFavorite(desc: String?, suggestions: List<SerializableSuggestion?>) {
        // An empty list, or an empty or null desc, leaves every suggestion untouched.
        if (!ListUtils.isEmpty(suggestions) && !TextUtils.isEmpty(desc)) {
            suggestions.forEach {
                if (desc == ObjectUtils.resolveOrNull { it!!.serializableFavorite.desc }) {
                    it!!.setAddedToFavorite(true)
                    // Because forEach is inline, this returns from markSuggestionAddedToFavorite
                    // itself. Only the first suggestion whose favorite desc matches is marked, and
                    // later duplicates keep their flag unchanged.
                    return
                }
            }
        }
    }

    // Favorites, history and airports are narrowed by searchTerm here, while addressSuggestions
    // and poiSuggestions pass through exactly as given.
    private fun getSuggestionsForSearchTerm(
            state: State<*>,
            searchTerm: String?,
            addressSuggestions: List<Address>,
            poiSuggestions: List<POISearchModel>,
            suggestionsCenter: ViaLatLng?,
            suggestionsRadius: Int?,
            currentPage: Int,
            totalPages: Int
    ): List<SerializableSuggestion> {
        // searchTerm must be non-null; a null term throws here before any repository is read.
        val favoritesFilteredSuggestions = getFilteredFavoritesAndPOIs(repositoriesContainer.favoritesAddressRepository, searchTerm!!)
        val historyFilteredSuggestions = getFilteredAddressList(repositoriesContainer.addressHistoryRepository.history, searchTerm)
        val airportSearchSuggestions = getFilteredSuggestionList(getAirportSuggestions(true, corePayloadOf(state)), searchTerm)

        // Named arguments keep the several same-typed lists from being swapped, since a swap would
        // still compile.
        return getAddressAndPredefinedSuggestionsList(
                favorites = favoritesFilteredSuggestions,
                addressHistory = historyFilteredSuggestions,
                airports = airportSearchSuggestions,
                addressSuggestions = addressSuggestions,
                poiSuggestions = poiSuggestions,
                suggestionsCenter = suggestionsCenter,
                suggestionsRadius = suggestionsRadius,
                currentPage = currentPage,
                totalPages = totalPages
        )
    }

    // Each value falls back to the one built before it, so gaps fill in along a chain. With name,
    // shortAddress, description and fullAddress all absent and desc "Home", all four arguments
    // become "Home". With name "Gym" set, shortDesc is "Gym" even when desc differs.
    private fun toAddressEntity(serializableFavorite: SerializableFavorite): AddressEntity {
        val shortDesc = ObjectUtils.resolveOrElse({ serializableFavorite.name }, serializableFavorite.desc)
        val fullAddress = ObjectUtils.resolveOrElse({ serializableFavorite.shortAddress }, shortDesc)
        val fullDesc = ObjectUtils.resolveOrElse({ serializableFavorite.description }, shortDesc)
        val city = ObjectUtils.resolveOrElse({ serializableFavorite.fullAddress }, fullDesc)

        return AddressEntity(shortDesc, fullAddress, fullDesc, city).apply {
            // Unlike shortDesc, this takes name directly, with no fallback to desc.
            favouriteName = serializableFavorite.name
        }
    }

    private fun trackPassengerCountChanged(
            passengersCount: Int,
            previousPassengersCount: Int
    ) {
        // The log is sent only while the plus-one types toggle is off. With it on, a passenger
        // count change here logs nothing.
        if (!repositoriesContainer.featureToggleRepository.isPlusOneTypesEnabled()) {
            // Counts reach the log previous-first and as strings, which is the reverse of this
            // function's parameter order. The source is SEARCH while extraPassengersRepository
            // reports being in search, otherwise HOME.
            PassengerCountChangedAnalyticsLog(
                    if (extraPassengersRepository.isInSearch()) PassengerCountChangedSource.SEARCH
                    else PassengerCountChangedSource.HOME,
                    previousPassengersCount.toString(),
                    passengersCount.toString()
            ).send()
        }
    }

    companion object {
        private val logger = ViaLogger.getLogger(IdleEventHandler::class.java)
    }
}
