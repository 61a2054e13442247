/*
 * Backs the pickup and drop-off address screen: it reads the current idle state of the trip state
 * machine and turns it into visibilities, texts, icons and suggestion lists for the view, and it
 * turns clicks and typing into dispatched events. onStateChanged is the hub. On every state change
 * it refreshes the animated visibility, then, depending on the new and previous state, it starts a
 * reverse geocode, an autocomplete search or a place-details lookup, or posts view actions that
 * move the map camera or expand and collapse the bottom sheet. Asynchronous results come back as
 * further events, so address selections live in the state payloads. This class keeps only job
 * handles, the latest POI search page and a few UI hooks.
 */
package via.rider.viewmodel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.app.Application
import android.content.Intent
import android.content.res.Resources
import android.location.Address
import android.text.TextUtils
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.IntRange
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.ridewithvia.lou.saintlouis.R
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.InvalidParameterException
import java.util.ArrayList
import java.util.Arrays
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.AddressFinderAnalyticsData
import via.rider.ViaRiderApplication
import via.rider.account.data_manager.AccountDataManager
import via.rider.activities.FavoritePickupDropoffActivity
import via.rider.analytics.logs.trip.DropoffSelectionAnalyticsLog
import via.rider.common.getSuccessful
import via.rider.common.reportFailures
import via.rider.components.SingleClickListener
import via.rider.components.components.AddressBottomView
import via.rider.features.common.accessibility.AccessibilityVisibilityHelper
import via.rider.features.common.accessibility.di.AccessibilityModule
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerModule
import via.rider.features.common.use_case.BottomSheetStateUseCase
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.features.poi.analytics.PoiAction
import via.rider.features.poi.analytics.PoiDetailsClickAnalyticsLog
import via.rider.features.poi.di.PoiModule
import via.rider.features.poi.entity.PoiType
import via.rider.features.poi.mapper.PoiSearchModelMapper
import via.rider.features.poi.model.POISearchModel
import via.rider.features.poi.repository.PoiRepository
import via.rider.features.poi.repository.PoiTypesRepository
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.settings.di.SettingsModule
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.rider.RiderAccount
import via.rider.frontend.entity.verification.EmailVerificationState
import via.rider.frontend.entity.verification.VerificationState
import via.rider.frontend.response.GetAccountResponse
import via.rider.frontend.response.poi.GetPoiResponse
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.AccessibilityUtils
import via.rider.infra.utils.KeyboardUtils
import via.rider.infra.utils.ListUtils
import via.rider.infra.utils.LocaleUtils
import via.rider.infra.utils.ObjectUtils
import via.rider.infra.utils.Supplier
import via.rider.interfaces.IPayloadWithCore
import via.rider.managers.SettingsManager
import via.rider.model.AddressEntity
import via.rider.model.AddressType
import via.rider.model.FavoriteTypeName
import via.rider.model.LocationSelectionState
import via.rider.model.RequestedPickupDropoffEvent
import via.rider.model.SelectionOptionName
import via.rider.model.SerializableAddress
import via.rider.model.SerializableFavorite
import via.rider.model.SerializableSuggestion
import via.rider.model.SuggestionType
import via.rider.model.TypeInTypeName
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.PredefinedSuggestedPoisModuleEntryPoint
import via.rider.repository.PredefinedSuggestedPoisRepository
import via.rider.repository.entities.PoiEntity
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.AnimatedVisibility
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.idle.AddDestinationToFavoriteAddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.AddOriginToFavoriteAddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.AddressPlaceDetailsResponseEvent
import via.rider.statemachine.events.idle.ClickClearDestinationAddressInputEvent
import via.rider.statemachine.events.idle.ClickClearOriginAddressInputEvent
import via.rider.statemachine.events.idle.ClickDestinationAddressViewEvent
import via.rider.statemachine.events.idle.ClickDestinationSuggestionEvent
import via.rider.statemachine.events.idle.ClickIdleAddPassengerEvent
import via.rider.statemachine.events.idle.ClickIdleChangePlusOneTypesDoneEvent
import via.rider.statemachine.events.idle.ClickIdleRemovePassengerEvent
import via.rider.statemachine.events.idle.ClickOriginAddressViewEvent
import via.rider.statemachine.events.idle.ClickOriginSuggestionEvent
import via.rider.statemachine.events.idle.ClickRefreshEmailVerificationEvent
import via.rider.statemachine.events.idle.ClickSetOnMapEvent
import via.rider.statemachine.events.idle.ClickSetOriginEvent
import via.rider.statemachine.events.idle.ClickSwapOriginAndDestinationEvent
import via.rider.statemachine.events.idle.DestinationAddressInputEditedEvent
import via.rider.statemachine.events.idle.DestinationAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.DestinationGeocodeAddressResponseEvent
import via.rider.statemachine.events.idle.NewPoiPageEvent
import via.rider.statemachine.events.idle.OriginAddressInputEditedEvent
import via.rider.statemachine.events.idle.OriginAddressResponseEvent
import via.rider.statemachine.events.idle.OriginAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.PoiSelectedEvent
import via.rider.statemachine.events.idle.SwapOriginAndDestinationFinishedEvent
import via.rider.statemachine.events.map.MapMoveCanceledEvent
import via.rider.statemachine.events.map.MapMoveFinishedEvent
import via.rider.statemachine.events.proposal.preschedule.DestinationAddressPlaceDetailsRequestSentEvent
import via.rider.statemachine.payload.AddressSuggestionResponseEventPayload
import via.rider.statemachine.payload.CameraAnimationParams
import via.rider.statemachine.payload.CorePayload
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesErrorDialogState
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOnMapDestinationMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginMovingToSuggestionLocationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.ShowManualSelectionOriginState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.WaitingForMapMovingToPreviousOriginLocationState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressBackPressedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressBackPressedState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.RequestingAddDestinationSuggestionToFavoriteAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressAutoCompleteState
import via.rider.statemachine.states.idle.suggestions.RequestingDestinationAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressAutoCompleteState
import via.rider.statemachine.states.idle.suggestions.RequestingOriginAddressPlaceDetailsState
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationSelectedState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.idle.suggestions.SetOriginAfterProposalState
import via.rider.statemachine.states.idle.suggestions.SetOriginLastKnownLocationState
import via.rider.statemachine.states.idle.suggestions.UpdatePermittedAreasInClickToEditOriginAddressState
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface
import via.rider.statemachine.states.interfaces.IdleStateInterface
import via.rider.statemachine.states.interfaces.ManualSelectionStateInterface
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.RefreshEmailVerificationStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.statemachine.states.interfaces.SwapAddressStateInterface
import via.rider.statemachine.viewaction.CalculateHeightPayload
import via.rider.statemachine.viewaction.MapCameraUpdatePayload
import via.rider.statemachine.viewaction.StartActivityForResultPayload
import via.rider.util.AddressSuggestionsUtils
import via.rider.util.LocationProvider
import via.rider.util.SelectionTimer
import via.rider.util.address.finder.AddressFinder
import via.rider.util.address.finder.FinderOptions
import via.rider.util.address.finder.FinderRequest
import via.rider.util.address.finder.FinderResult
import via.smvvm.ViewAction
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.interfaces.SpecificStateChangeListener

public class AddressesViewModel(application: Application) : ViaRiderStateMachineViewModel<IdleState<*>>(
    application
) {
    /**
     * Bridges the callback-based suggestions API to a suspending call. The first list delivered
     * resumes the waiting coroutine. Once the continuation has been resumed or cancelled, isActive
     * is false, so a late or repeated callback is ignored rather than resuming it a second time.
     */
    private class AddressSuggestionsContinuationCallback(private val continuation: CancellableContinuation<ArrayList<Address>>) :
        AddressSuggestionsUtils.SuggestionsCallback {
        override fun onSuggestionsReceived(addresses: ArrayList<Address>) {
            if (continuation.isActive) {
                continuation.resume(addresses)
            }
        }
    }

    /**
     * Handle of the latest next-page POI load. isLoading reports loading while this job is active.
     */
    private var nextPoiPageJob: Job? = null
    /**
     * The running debounced suggestions search. fetchAddressSuggestions cancels it before starting
     * a new one, so a superseded search stops at its next suspension point and does not dispatch
     * its results.
     */
    private var suggestionsJob: Job? = null
    /**
     * Receives the camera animations passed to notifyCameraAnimation. It is set through
     * setCameraAnimationObserver; while it is null, those animations are dropped.
     */
    private var cameraAnimationObserver: Observer<CameraAnimationParams>? = null
    /**
     * Only stored by setAddressStateLiveData and returned by getAddressStateLiveData; nothing in
     * this class posts to it.
     */
    private var addressStateLiveData: MutableLiveData<BookingStateViewModel>? = null

    private val settingsManager: SettingsManager = SettingsModule.getSettingsManager()

    private val extraPassengersRepository: ExtraPassengersRepository =
        ExtraPassengersModule.get(
            getApplication<Application>()
        )

    private val accessibilityVisibilityHelper: AccessibilityVisibilityHelper =
        AccessibilityModule.get(getApplication<Application>())

    private val accountDataManager: AccountDataManager = AccountDataManager.getInstance()

    private val featureToggleRepository: LocalFeatureToggleRepository =
        RepositoriesContainer.getInstance().featureToggleRepository

    private val poiTypesRepository: PoiTypesRepository = PoiModule.getPoiComponent().getPoiTypesRepository()
    private val poiRepository: PoiRepository = PoiModule.getPoiComponent().getPoiRepository()
    /**
     * Read once at construction, so isPlusOneCountAvailable does not follow later changes of the
     * setting.
     */
    private val plusOneCountAvailable: Boolean = SettingsModule.getSettingsManager().isEnabled()

    /**
     * Holds the latest POI search page. fetchAddressSuggestions sets it, and sets it to null when
     * the POI lookup failed; it is also null before the first search finishes. loadNextPoiPage
     * replaces the value with the next page instead of appending to it.
     */
    private val poiSearchFlow =
        MutableStateFlow<PagedResult<List<POISearchModel>>?>(null)
    /**
     * LiveData view of poiSearchFlow, handed out by getPoiSearchResults.
     */
    private val poiSearchResults: LiveData<PagedResult<List<POISearchModel>>?> = poiSearchFlow.asLiveData()

    private val drawerRouter: DrawerRouter = DrawerModule.get(
        getApplication<Application>()
    )

    private val predefinedSuggestedPoisRepository: PredefinedSuggestedPoisRepository = PredefinedSuggestedPoisModuleEntryPoint.getPredefinedSuggestedPoisModuleEntryPoint()
        .predefinedSuggestedPoisRepository
    /**
     * Starts with the visibility computed during construction. drawerRouter is declared above, so
     * it is already set when getAnimatedVisibility runs here. The drawer observer in init and
     * onStateChanged keep the value current.
     */
    private val animatedVisibilityLiveData =
        MutableLiveData(getAnimatedVisibility())

    private var addressFinder: AddressFinder
    /**
     * Connected in init and read only by getGoogleSuggestions. That call runs after the delay in
     * fetchAddressSuggestions, so the search launched at the top of init cannot reach it before it
     * is assigned further down.
     */
    private val googleApiClient: GoogleApiClient
    /**
     * Assigned in init, so the non-null reads after construction find it set. onSetOnMapClick
     * starts it, and onSuggestionClick and onPoiSelected read its elapsed time for the drop-off
     * analytics.
     */
    private var selectionTimer: SelectionTimer? = null

    init {
        // Recomputes the animated visibility on every drawer emission, because
        // getAnimatedVisibility hides the addresses view whenever the drawer is open. The
        // collection runs in viewModelScope and ends when the ViewModel is cleared.
        viewModelScope.launch {
            drawerRouter.observeDrawerOpen().collect {
                getAnimatedVisibilityLiveData().value = getAnimatedVisibility()
            }
        }

        // Preloads suggestions with an empty query: drop-off when the settings manager is enabled,
        // pickup otherwise. The true flag also stores the resulting POIs in
        // predefinedSuggestedPoisRepository. With an empty query, dispatchSuggestionsResponse
        // still sends the response, because a missing input text is compared as the empty string.
        viewModelScope.launch {
            val requestType =
                if (settingsManager.isEnabled()) AddressType.DROPOFF else AddressType.PICKUP
            fetchAddressSuggestions("", requestType, true)
        }

        addressFinder = AddressFinder(
            application,
            FinderOptions(true)
        )
        googleApiClient = GoogleApiClient.Builder(application)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .build()
        googleApiClient.connect()
        selectionTimer = SelectionTimer()
    }

    fun getReadOnlyOriginAddressVisibility(): Int {
        // Falls back to GONE whenever the current state does not implement IdleStateInterface.
        // Most getters below use the same pattern of a state or interface check with a fallback
        // value for every other state.
        val visibility = ifInterfaceReturnOrElse(
            IdleStateInterface::class.java, { castStateInterface -> castStateInterface.readOnlyOriginAddressVisibility }, View.GONE
        )
        logger.debug("getReadOnlyOriginAddressVisibility " + (visibility == View.VISIBLE))
        return visibility
    }

    fun isRefreshEmailVerificationEnabled(): Boolean {
        // Returns false only while the current state implements
        // RefreshEmailVerificationStateInterface, and true in every other state.
        return ifInterfaceReturnOrElse(RefreshEmailVerificationStateInterface::class.java, { _ -> false }, true)
    }

    fun getRemovePassengerContentDescription(): String {
        // The current passenger count, which is 1 outside idle states, is formatted into the
        // talkback text so that screen readers announce it.
        return ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.talkback_pu_remove_passenger, getPassengersCount())
    }

    fun getAddPassengerContentDescription(): String {
        return ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.talkback_pu_add_passenger, getPassengersCount())
    }

    @DrawableRes
    fun getRemovePassengerIcon(): Int {
        // Derived from canRemovePassenger, so the icon and the click rule cannot disagree;
        // getAddPassengerIcon below does the same with canAddPassenger.
        return if (canRemovePassenger()) R.drawable.ic_remove_passenger_small_black
        else R.drawable.ic_remove_passenger_small_black_disabled
    }

    @DrawableRes
    fun getAddPassengerIcon(): Int {
        return if (canAddPassenger()) R.drawable.ic_add_passenger_small_black
        else R.drawable.ic_add_passenger_small_black_disabled
    }

    @DrawableRes
    fun getSetOnMapIcon(): Int {
        // SetOriginState gets the pickup icon. Every other state, including states outside the
        // idle group, gets the drop-off icon.
        return ifStateReturnOrElse(
            SetOriginState::class.java, { _ -> R.drawable.ic_set_on_map_pickup },
            R.drawable.ic_set_on_map_dropoff
        )
    }

    protected fun getAddressFinderAnalyticsData(): AddressFinderAnalyticsData {
        return repositoriesContainer.addressFinderAnalyticsData
    }

    fun getSetOnMapVisibility(): Int {
        // Always hidden while voice-over is on. Otherwise, because && binds tighter than ||, it is
        // shown when the sheet is expanded, or in SetDestinationState when the sheet is not
        // collapsed. A sheet code that is neither the expanded nor the collapsed one therefore
        // shows the button only in SetDestinationState.
        return if (!AccessibilityUtils.isVoiceOverEnabled() &&
            (isBottomSheetExpanded() || currentState is SetDestinationState && !isBottomSheetCollapsed())
        ) View.VISIBLE else View.GONE
    }

    fun getOriginTitle(): String {
        // In SetOriginState: in zone asks for the current location; out of zone with an expanded
        // sheet offers the pickup search; out of zone otherwise shows the out-of-zone notice. In
        // other states the out-of-zone notice appears only when out of zone and not expanded, and
        // every other case asks where to go. For example, SetDestinationState, out of zone and
        // expanded gives where_would_you_like_to_go.
        val titleResId = ifStateReturnOrElse(
            SetOriginState::class.java,
            { _ ->
                if (isInZone()) R.string.what_is_your_current_location
                else if (isBottomSheetExpanded()) R.string.search_for_a_pickup_location
                else R.string.your_current_location_is_ooz
            },
            if (!isInZone() && !isBottomSheetExpanded()) R.string.your_current_location_is_ooz
            else R.string.where_would_you_like_to_go
        )
        val resources: Resources = ViaRiderApplication.getInstance().lokaliseResources
        return resources.getString(titleResId)
    }

    fun getSuggestions(): List<SerializableSuggestion> {
        // Chooses the list by state: the origin list while the origin is edited, the destination
        // list while the destination is edited, the destination list in SetDestinationState, and
        // an empty list in any other state. The edit-state branches cast the payload to
        // EditIdleAddressStatePayload.
        return ifStateReturnOrElse(
            EditOriginAddressState::class.java,
            { castState -> (castState.payload as EditIdleAddressStatePayload).originAddressesSuggestions },
            ifStateReturnOrElse(
                EditDestinationAddressState::class.java,
                { castState -> (castState.payload as EditIdleAddressStatePayload).destinationAddressesSuggestions },
                ifStateReturnOrElse(SetDestinationState::class.java, { castState ->
                    val destinationAddressesSuggestions = castState.payload.destinationAddressesSuggestions
                    // Trims the list only while the sheet is collapsed. For example, [favorites
                    // header, A, B, history header, C, D] becomes [A, B, C]. A list holding only
                    // headers gives an empty result. An empty source list skips the loop and is
                    // returned as it is.
                    if (isBottomSheetCollapsed()) {
                        val filteredSuggestions: MutableList<SerializableSuggestion> = ArrayList()
                        if (!ListUtils.isEmpty(destinationAddressesSuggestions)) {
                            // Headers are skipped and only the first three entries are kept
                            for (suggestion in destinationAddressesSuggestions) {
                                if (!Arrays.asList(
                                        SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE,
                                        SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY,
                                        SuggestionType.SUGGESTION_TYPE_HEADER_SUGGESTION
                                    ).contains(suggestion.suggestionType)
                                ) {
                                    filteredSuggestions.add(suggestion)
                                }
                                // Checked after every element, header or not, so the loop stops as
                                // soon as three entries have been kept.
                                if (filteredSuggestions.size >= 3) {
                                    break
                                }
                            }
                            return@ifStateReturnOrElse filteredSuggestions
                        }
                    }
                    destinationAddressesSuggestions
                }, emptyList())
            )
        )
    }

    fun getAddressesSuggestionsProgressVisibility(): Int {
        return ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.addressesSuggestionsProgressVisibility }, View.GONE
        )
    }

    fun getSwapAddressesVisibility(): Int {
        // The button shows only when the resolved flag equals true; true is also the fallback
        // handed to resolveOrElseNonNull.
        val isSwapAddressEnabled = resolveOrElseNonNull(
            Supplier { repositoriesContainer.riderConfigurationRepository.appConfigurationMap?.isSwapAddressEnabled },
            true
        )
        return if (isSwapAddressEnabled == true) View.VISIBLE else View.GONE
    }

    /** The sheet's Confirm: the pickup is set at the map centre, as the map's set-pickup button does. */
    fun onOriginConfirmClick(view: View?) {
        stateMachine.dispatch(Event.Builder(ClickSetOriginEvent::class.java).setPayload(getIdleStatePayload()))
    }

    fun onSwapOriginAndDestinationClick(view: View?) {
        stateMachine.dispatch(Event.Builder(ClickSwapOriginAndDestinationEvent::class.java))
    }

    fun getAddressType(): AddressType? {
        // Uses is checks, so subclasses of these two states count too. Any other state gives null,
        // which callers must handle.
        return if (currentState is EditOriginAddressState) {
            AddressType.PICKUP
        } else if (currentState is SetDestinationState) {
            AddressType.DROPOFF
        } else {
            null
        }
    }

    fun canAddPassenger(): Boolean {
        val featureToggleRepository = repositoriesContainer.featureToggleRepository
        val maxAllowedPassengersCount = featureToggleRepository.maxAllowedPassengersCount
        val maxAllowedItemsCount = featureToggleRepository.maxAllowedItemsCount
        // Caps the count at the maximum, so that a stored count of 6 with a maximum of 4 is
        // treated as 4 in the comparison below.
        val passengersCount = min(getPassengersCount(), maxAllowedPassengersCount)
        // The first clause disables adding entirely when at most one passenger and no items are
        // allowed. Example: maximum 4 passengers and 2 items, with 4 passengers and 1 item, and
        // plus-one items enabled. Passengers are at the maximum, but 1 is not 2, so adding is
        // allowed. With items disabled, the same counts give false.
        return (featureToggleRepository.maxAllowedPassengersCount != 1 || maxAllowedItemsCount != 0) &&
            (passengersCount != maxAllowedPassengersCount ||
                featureToggleRepository.isPlusOneTypesItemsEnabled && getPlusOneItemsCount() != maxAllowedItemsCount)
    }

    fun onSwapOriginAndDestinationFinished() {
        stateMachine.dispatch(Event.Builder(SwapOriginAndDestinationFinishedEvent::class.java))
    }

    fun isBottomSheetCollapsed(): Boolean {
        // True only when the core payload's bottom sheet code equals 4, the same code that
        // onBottomSheetStateChanged tests; outside idle states it is always false.
        return ifStateReturnOrElse(
            IdleState::class.java,
            { _ -> 4 == getIdleStatePayload().corePayload.bottomSheetState }, false
        )
    }

    fun setAddressStateLiveData(addressStateLiveData: MutableLiveData<BookingStateViewModel>?) {
        this.addressStateLiveData = addressStateLiveData
    }

    fun isBottomSheetExpanded(): Boolean {
        // True only when the core payload's bottom sheet code equals 3, the code
        // onBottomSheetStateChanged also tests; outside idle states it is always false.
        return ifStateReturnOrElse(
            IdleState::class.java,
            { _ -> 3 == getIdleStatePayload().corePayload.bottomSheetState }, false
        )
    }

    fun getAnimatedVisibilityLiveData(): MutableLiveData<AnimatedVisibility> {
        return animatedVisibilityLiveData
    }

    fun isOriginAutoCompleteNotRequesting(): Boolean {
        // Returns false only while RequestingOriginAddressAutoCompleteState is current;
        // isDestinationAutoCompleteNotRequesting below mirrors this for the destination.
        return ifStateReturnOrElse(RequestingOriginAddressAutoCompleteState::class.java, { _ -> false }, true)
    }

    fun getClearDestinationInputButtonVisibility(): Int {
        return ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.clearDestinationInputButtonVisibility }, View.GONE
        )
    }

    fun isDestinationInputAddressVisible(): Boolean {
        val visibility = ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.destinationInputAddressVisibility }, View.GONE
        )
        return visibility == View.VISIBLE
    }

    fun setCameraAnimationObserver(cameraAnimationParamsObserver: Observer<CameraAnimationParams>?): AddressesViewModel {
        this.cameraAnimationObserver = cameraAnimationParamsObserver
        return this
    }

    fun getClearOriginInputButtonVisibility(): Int {
        return ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.clearOriginInputButtonVisibility }, View.GONE
        )
    }

    fun isSettingEnabled(): Boolean {
        return ifStateReturnOrElse(
            IdleState::class.java, { _ -> repositoriesContainer.settingsManager.isEnabled() }, false
        )
    }

    fun isPlusOneCountAvailable(): Boolean {
        return plusOneCountAvailable
    }

    fun getDescribeDestinationAddressVisibility(): Int {
        return ifStateReturnOrElse(IdleState::class.java, { state -> state.describeDestinationAddressVisibility }, View.GONE)
    }

    fun isInZone(): Boolean {
        // Outside idle states this defaults to true, so every out-of-zone text and icon derived
        // from it stays hidden there.
        return ifStateReturnOrElse(IdleState::class.java, { state -> state.payload.isInZone }, true)
    }

    fun getDescribeOriginAddressVisibility(): Int {
        val visibility = ifStateReturnOrElse(IdleState::class.java, { state -> state.describeOriginAddressVisibility }, View.GONE)
        logger.debug("getDescribeOriginAddressVisibility " + (visibility == View.VISIBLE))
        return visibility
    }

    fun getDestinationAddressInputText(): String {
        return ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java,
            { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).destinationAddressInputText },
            ""
        )
    }

    fun isLoading(): Boolean {
        // Counts as loading while the suggestions progress is visible or a next-page POI job is
        // still running; a job that never started is treated as not loading.
        return getAddressesSuggestionsProgressVisibility() == View.VISIBLE || nextPoiPageJob?.isActive == true
    }

    fun getDestinationAddressText(): String {
        val fallbackText = ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.where_would_you_like_to_go)
        // Uses the fallback text outside idle states, when the destination address or its default
        // text is null or empty, and when resolveOrElse returns null. Each of these cases shows
        // where_would_you_like_to_go.
        val destinationAddressString = ifStateReturnOrElse(
            IdleState::class.java, { castState ->
                ObjectUtils.resolveOrElse(
                    Supplier { getAddressTextOrFallback((castState.payload as IdleStatePayload).destinationAddress, fallbackText) },
                    fallbackText
                ) ?: fallbackText
            },
            fallbackText
        )
        logger.debug("getDestinationAddressText() $destinationAddressString")
        return destinationAddressString
    }

    fun isDestinationAutoCompleteNotRequesting(): Boolean {
        return ifStateReturnOrElse(RequestingDestinationAddressAutoCompleteState::class.java, { _ -> false }, true)
    }

    fun getDestinationAddressVisibility(): Int {
        return ifInterfaceReturnOrElse(
            IdleStateInterface::class.java, { castStateInterface -> castStateInterface.destinationAddressVisibility }, View.GONE
        )
    }

    fun isOriginInputAddressVisible(): Boolean {
        val visibility = ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.originInputAddressVisibility }, View.GONE
        )
        return visibility == View.VISIBLE
    }

    fun getDestinationInputAddressVisibility(): Int {
        return ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.destinationInputAddressVisibility }, View.GONE
        )
    }

    fun canRemovePassenger(): Boolean {
        val featureToggleRepository = repositoriesContainer.featureToggleRepository
        val maxAllowedPassengersCount = featureToggleRepository.maxAllowedPassengersCount
        val maxAllowedItemsCount = featureToggleRepository.maxAllowedItemsCount
        val passengersCount = min(getPassengersCount(), maxAllowedPassengersCount)
        // The first clause matches canAddPassenger. With one passenger, removal is allowed only
        // when plus-one items are enabled and at least one item is counted. For example, 1
        // passenger with 2 items gives true, 1 passenger with 0 items gives false, and 3
        // passengers gives true.
        return (maxAllowedPassengersCount != 1 || maxAllowedItemsCount != 0) &&
            (passengersCount != 1 || featureToggleRepository.isPlusOneTypesItemsEnabled && getPlusOneItemsCount() != 0)
    }

    fun getEmailVerificationWarningTitle(): String? {
        // Reads the cached account response from accountDataManager. A missing response, account
        // or verification state gives a null title, as does any state outside the idle group.
        return ifStateReturnOrElse(IdleState::class.java, { _ ->
            val value = accountDataManager.data.value as GetAccountResponse?
            val riderAccount: RiderAccount? = value?.riderAccount
            val emailVerificationState: EmailVerificationState? = riderAccount?.emailVerificationState
            emailVerificationState?.warningTitle
        }, null)
    }

    fun isSetDestinationState(): Boolean {
        // Compares the exact class, so an instance of a subclass gives false, unlike the is checks
        // in isPickupVariation and getAddressType.
        return SetDestinationState::class.java == currentState.javaClass
    }

    fun getEmailVerificationVisibility(): Int {
        return ifStateReturnOrElse(IdleState::class.java, { _ ->
            val value = accountDataManager.data.value as GetAccountResponse?
            val verificationState = value?.riderAccount?.emailVerificationState?.state
            // Shown only for NOT_VERIFIED with a collapsed sheet. Missing account data makes
            // verificationState null, which is not NOT_VERIFIED, so the banner stays GONE.
            if (VerificationState.NOT_VERIFIED != verificationState || !isBottomSheetCollapsed()) View.GONE else View.VISIBLE
        }, View.GONE)
    }

    fun isPickupVariation(): Boolean {
        return currentState is SetOriginState
    }

    fun getDestinationSuggestionsVisibility(): Int {
        // Hidden only when the sheet is collapsed and no address is being edited. Every edit state
        // keeps the list visible, whatever the sheet position.
        return if (isBottomSheetCollapsed() && currentState !is EditIdleAddressStateInterface) View.GONE else View.VISIBLE
    }

    fun loadNextPoiPage() {
        // With the POI overlay toggle off nothing is launched, and nextPoiPageJob keeps its
        // previous value.
        if (!featureToggleRepository.isShowPoiOverlay) {
            return
        }
        nextPoiPageJob = viewModelScope.launch {
            val allPoiTypes = poiTypesRepository.getAllPoiTypes()
            // The POI types are fetched before this check. A payload that is not an edit payload
            // ends the load without any request.
            val payload = currentState?.payload as? EditIdleAddressStatePayload ?: return@launch
            val poiPageIndex = payload.poiPageIndex
            val currentPage = poiSearchFlow.value
            // Stops after the last page: pageNum 2 with pageTotal 3 gives 2 + 1 >= 3, so nothing
            // is loaded, while pageNum 1 continues. When no page exists yet (null), the load goes
            // ahead.
            if (currentPage != null && currentPage.pageNum + 1 >= currentPage.pageTotal) {
                return@launch
            }
            val searchAddressType = payload.searchAddressType
            // The query is the input text of the address type being searched. Any other type
            // throws here, before the try, so the catch below does not handle it.
            val query = when (searchAddressType) {
                AddressType.PICKUP -> payload.originAddressInputText
                AddressType.DROPOFF -> payload.destinationAddressInputText
                else -> throw InvalidParameterException("AddressType $searchAddressType does not match this function")
            }
            try {
                // Reuses the location of the page already shown, so every page of one search is
                // requested with the same location; it is null when no page exists yet.
                val userLocation = currentPage?.userLocation
                // The page number sent comes from the payload's poiPageIndex, not from
                // currentPage.pageNum.
                val response = getPoiNextPage(query, poiPageIndex, userLocation)
                val nextPage = PagedResult(
                    mapPoiObjects(response, allPoiTypes), response.pageNum, response.pageTotal, userLocation
                )
                // The flow now holds only this page, and NewPoiPageEvent carries only this page's
                // items.
                poiSearchFlow.emit(nextPage)
                sendEventWithPayload(NewPoiPageEvent::class.java, nextPage.items)
            } catch (e: Exception) {
                ExceptionHandlerWrapper.getInstance().logException(e)
            }
        }
    }

    fun getPlusOneTypesLoadingVisibility(): Int {
        return ifStateReturnOrElse(IdleState::class.java, { _ ->
            if (isBottomSheetCollapsed() && currentState?.payload?.isPlusOneTypesLoadingInTheBackground == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }, View.GONE)
    }

    fun isDestinationInputVisible(): Boolean {
        return getDestinationInputAddressVisibility() == View.VISIBLE
    }

    fun getSetDropoffLocationContentDescription(): String {
        val title = ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.set_dropoff_location_title)
        val role = ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.talkback_role_button)
        return "$title, $role"
    }

    fun isOriginInputVisible(): Boolean {
        return getOriginInputAddressVisibility() == View.VISIBLE
    }

    fun onAddSuggestionToFavoritesClick(suggestion: SerializableSuggestion?, addressType: AddressType) {
        // PICKUP and FAVORITE types are fetched as origin favorites, and any other type as a
        // destination favorite.
        fetchAddressDetailsAndAddToFavorites(
            suggestion,
            AddressType.PICKUP == addressType || AddressType.FAVORITE == addressType
        )
    }

    fun getRoleButtonContentDescription(): String {
        return ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.talkback_role_button)
    }

    fun onSuggestionClick(suggestion: SerializableSuggestion, addressType: AddressType, position: Int) {
        val favorite: SerializableFavorite = suggestion.serializableFavorite
        val suggestionType = suggestion.suggestionType
        val favoriteElementType = SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT
        var favoriteName: String? = null
        // A favorite entry of type 1 or 2 that has no name is not selected. Instead
        // FavoritePickupDropoffActivity is started through a start_activity view action with the
        // extras below and request code 5. The SingleClickListener is invoked at once, with a null
        // view.
        if (suggestionType == favoriteElementType && TextUtils.isEmpty(favorite.name) &&
            (favorite.type == 2 || favorite.type == 1)
        ) {
            object : SingleClickListener() {
                override fun onSingleClick(view: View?) {
                    val intent = Intent(
                        this@AddressesViewModel.getApplication<Application>(),
                        FavoritePickupDropoffActivity::class.java
                    )
                    intent.putExtra("extra.favorite.action", 1)
                    intent.putExtra("extra.favorite.address.type", favorite.type)
                    intent.putExtra("extra.start.from.suggestions.bar", true)
                    postViewAction(ViewAction("start_activity", StartActivityForResultPayload(intent, 5)))
                }
            }.onClick(null)
        } else {
            val isFavorite = favoriteElementType == suggestion.suggestionType
            val isPlace = SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT == suggestion.suggestionType
            val isAirport = SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT == suggestion.suggestionType
            val isManual = SuggestionType.SUGGESTION_TYPE_MANUAL_ELEMENT == suggestion.suggestionType
            // isOther is true for every type that is none of the four element types checked above.
            val isOther = !isFavorite && !isPlace && !isManual && !isAirport
            val fromAnalyticsContext = RequestedPickupDropoffEvent.getFromAnalyticsContext()
            val originAddressInputText =
                (currentState?.payload as? EditIdleAddressStatePayload)?.originAddressInputText
            val destinationAddressInputText =
                (currentState?.payload as? EditIdleAddressStatePayload)?.destinationAddressInputText
            // Records the selection kind, the favorite type, the side, and both current input
            // texts. Outside edit payloads the input texts are null.
            fromAnalyticsContext.setSelectionFromMenu(
                isFavorite, isPlace, isOther, isAirport, isManual,
                suggestion.serializableFavorite.type,
                if (addressType == AddressType.PICKUP) LocationSelectionState.PICKUP else LocationSelectionState.DROPOFF,
                originAddressInputText, destinationAddressInputText
            )
            // Each branch clears the address finder analytics for its side, pushes the analytics
            // context and then dispatches the click event. Other address types only update the
            // analytics context, and nothing is dispatched.
            when (addressType) {
                AddressType.PICKUP -> {
                    getAddressFinderAnalyticsData().clear(AddressType.PICKUP)
                    fromAnalyticsContext.pushToAnalyticsContext()
                    stateMachine.dispatch(Event.Builder(ClickOriginSuggestionEvent::class.java).setPayload(suggestion))
                }

                AddressType.DROPOFF -> {
                    getAddressFinderAnalyticsData().clear(AddressType.DROPOFF)
                    // For drop-off, the selected suggestion and its list position are also
                    // recorded before the context is pushed.
                    fromAnalyticsContext.selectDropoffSuggestion(suggestion, position, false)
                    fromAnalyticsContext.pushToAnalyticsContext()
                    stateMachine.dispatch(Event.Builder(ClickDestinationSuggestionEvent::class.java).setPayload(suggestion))
                    val serializableFavorite: SerializableAddress? = suggestion.serializableFavorite
                    if (serializableFavorite != null) {
                        favoriteName = serializableFavorite.name
                    }
                    // A missing or unnamed favorite falls back to FavoriteTypeName.fromValue(-1).
                    // The elapsed time comes from selectionTimer, which onSetOnMapClick starts.
                    sendDropoffSelectionAnalytics(
                        favoriteName ?: FavoriteTypeName.fromValue(-1),
                        SelectionOptionName.fromValue(2),
                        selectionTimer!!.getElapsedTime(),
                        suggestion.suggestionType.toString()
                    )
                }

                else -> {}
            }
        }
    }

    fun getOriginOutOfZoneIconVisibility(): Int {
        // Shown only in SetOriginState while out of zone; getOriginOutOfZoneTextVisibility below
        // follows the same rule.
        return ifStateReturnOrElse(SetOriginState::class.java, { _ -> if (isInZone()) View.GONE else View.VISIBLE }, View.GONE)
    }

    fun onCollapseAddressViewClick(view: View?) {
        // The keyboard is hidden only when a view is passed, but the collapse action is posted in
        // every case.
        if (view != null) {
            KeyboardUtils.hideKeyboard(view.context, view)
        }
        postViewAction(ViewAction("expand_address_view_action", false))
    }

    fun getAddressStateLiveData(): MutableLiveData<BookingStateViewModel>? {
        return addressStateLiveData
    }

    fun onBottomSheetStateChanged(state: Int) {
        // Only while the addresses view is animated visible does code 3 mark extra passengers as
        // expanded and code 4 as not expanded; other codes leave that flag alone. The use case and
        // the accessibility helper receive every code.
        if (state == 3 && animatedVisibilityLiveData.value == AnimatedVisibility.ANIMATE_VISIBLE) {
            extraPassengersRepository.setAddressesExpanded(true)
        }
        if (state == 4 && animatedVisibilityLiveData.value == AnimatedVisibility.ANIMATE_VISIBLE) {
            extraPassengersRepository.setAddressesExpanded(false)
        }
        BottomSheetStateUseCase.update(state)
        accessibilityVisibilityHelper.setBottomSheetState(state)
    }

    /**
     * Back from the expanded pickup and drop-off sheet collapses it.
     */
    fun onBackToPickupDropoff(bottomView: AddressBottomView) {
        bottomView.showViewTypeWithState(BottomSheetBehavior.STATE_COLLAPSED, AddressBottomView.ViewType.PICKUP_DROPOFF)
    }

    fun onAddPassengerClick(view: View?) {
        stateMachine.dispatch(Event.Builder(ClickIdleAddPassengerEvent::class.java))
    }

    fun onRemovePassengerClick(view: View?) {
        stateMachine.dispatch(Event.Builder(ClickIdleRemovePassengerEvent::class.java))
    }

    fun getOriginAddressInputText(): String {
        return ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java,
            { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).originAddressInputText },
            ""
        )
    }

    fun onChangePlusOneTypesDoneClick() {
        stateMachine.dispatch(Event.Builder(ClickIdleChangePlusOneTypesDoneEvent::class.java))
    }

    fun getOriginAddressText(): String {
        val fallbackText = ViaRiderApplication.getInstance().lokaliseResources
            .getString(R.string.what_is_your_current_location)
        return ifStateReturnOrElse(IdleState::class.java, { castState ->
            ObjectUtils.resolveOrElse(
                Supplier { getAddressTextOrFallback((castState.payload as IdleStatePayload).originAddress, fallbackText) },
                fallbackText
            ) ?: fallbackText
        }, fallbackText)
    }

    fun onClearDestinationAddressInputClick(view: View?) {
        // Saves the current state under the clear key before dispatching. When the input then
        // turns empty, onAddressTextChanged pops this key and dispatches a clear event of its own
        // only when nothing was saved. onClearOriginAddressInputClick below does the same for the
        // origin.
        stateMachine.savePreviousState(CLICK_CLEAR_DESTINATION_ADDRESS_INPUT_SAVED_STATE_KEY, currentState)
        stateMachine.dispatch(Event.Builder(ClickClearDestinationAddressInputEvent::class.java).setPayload(""))
    }

    fun getOriginAddressVisibility(): Int {
        val visibility = ifInterfaceReturnOrElse(
            IdleStateInterface::class.java, { castStateInterface -> castStateInterface.originAddressVisibility }, View.GONE
        )
        logger.debug("getOriginAddressVisibility " + (visibility == View.VISIBLE))
        return visibility
    }

    fun onClearOriginAddressInputClick(view: View?) {
        stateMachine.savePreviousState(CLICK_CLEAR_ORIGIN_ADDRESS_INPUT_SAVED_STATE_KEY, currentState)
        stateMachine.dispatch(Event.Builder(ClickClearOriginAddressInputEvent::class.java).setPayload(""))
    }

    fun getOriginInputAddressVisibility(): Int {
        val visibility = ifInterfaceReturnOrElse(
            EditIdleAddressStateInterface::class.java, { castStateInterface -> castStateInterface.originInputAddressVisibility }, View.GONE
        )
        logger.debug("getOriginInputAddressVisibility " + (visibility == View.VISIBLE))
        return visibility
    }

    fun onDestinationAddressViewClick(view: View?) {
        stateMachine.dispatch(Event.Builder(ClickDestinationAddressViewEvent::class.java))
    }

    fun getOriginOutOfZoneTextVisibility(): Int {
        return ifStateReturnOrElse(SetOriginState::class.java, { _ -> if (isInZone()) View.GONE else View.VISIBLE }, View.GONE)
    }

    /**
     * Typing produces events only in EditDestinationAddressState. Text changes that arrive while
     * the state also implements SwapAddressStateInterface produce none.
     */
    fun onDestinationAddressTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        logger.debug("AddressDoInput: $text")
        val state = currentState
        if (state is EditDestinationAddressState && state !is SwapAddressStateInterface) {
            onAddressTextChanged(AddressType.DROPOFF, text, start, before, count)
        }
    }

    fun getSetPickupLocationTitle(): String? {
        return ifStateReturnOrElse(IdleState::class.java, { _ ->
            if (isInZone()) {
                ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.set_pickup_location_title)
            } else {
                ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.set_pickup_location_title_ooz)
            }
        }, null)
    }

    fun onRefreshEmailVerificationClick(view: View?) {
        sendEvent(ClickRefreshEmailVerificationEvent::class.java)
    }

    fun onOriginAddressViewClick(view: View?) {
        stateMachine.dispatch(Event.Builder(ClickOriginAddressViewEvent::class.java))
    }

    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        // The base class handles the change first, then the animated visibility is refreshed for
        // every change. Each of the two if-else chains below runs at most one branch, and a
        // separate collapse check follows them.
        super.onStateChanged(newState, previousState, stateChangeType)
        animatedVisibilityLiveData.value = getAnimatedVisibility()
        // Expands the sheet only when an edit state is entered from one of the listed map-level
        // states. Entering the same edit state from any other state leaves the sheet as it is.
        if (isCurrentState(EditOriginAddressState::class.java) &&
            (isPreviousState(SetOriginState::class.java) || ObjectUtils.isInstanceOfAny(
                previousState, SetDestinationState::class.java, SetOnMapInterface::class.java,
                ManualSelectionStateInterface::class.java, UpdatePermittedAreasInClickToEditOriginAddressState::class.java,
                OriginPoiMarkerSelectedState::class.java, OriginOnMapPoiMarkerSelectedState::class.java
            )) ||
            isCurrentState(EditDestinationAddressState::class.java) &&
            (isPreviousState(SetDestinationState::class.java) || ObjectUtils.isInstanceOfAny(
                previousState, SetOriginState::class.java, OriginPoiMarkerSelectedState::class.java,
                SetOnMapInterface::class.java, ManualSelectionStateInterface::class.java,
                OriginOnMapPoiMarkerSelectedState::class.java
            ))
        ) {
            logger.debug("Expanding bottomSheet")
            postViewAction(ViewAction("expand_address_view_action", true))
        } else if (isCurrentState(EditOriginAddressBackPressedState::class.java) ||
            isCurrentState(EditDestinationAddressBackPressedState::class.java)
        ) {
            logger.debug("Collapsing bottomSheet")
            postViewAction(ViewAction("expand_address_view_action", false))
        } else if (SetOnMapOriginState::class.java == newState.javaClass) {
            // Matches the exact class only. The pickup geocode starts only when the origin moved
            // at 5-decimal precision and no manually selected polygon is set.
            requestOriginAddressIfLocationChanged(newState, previousState)
        } else if (newState is SetOnMapDestinationSelectedState) {
            // An is check, so subclasses are included. Passes sendOnlyIfNeeded as true to the
            // address finder.
            sendAddressLocationRequest(AddressType.DROPOFF, true)
        } else if (SetOnMapDestinationState::class.java == newState.javaClass) {
            val previousDestinationLatLng = getDestinationLatLng(previousState)
            val payload = newState.statePayload as IdleStatePayload
            val destinationLatLng = payload.corePayload.destinationLatLng
            val destinationManuallySelectedPolygon: ServicePolygon? = payload.corePayload.destinationManuallySelectedPolygon
            // Geocodes the drop-off only when the destination moved and no polygon was picked
            // manually. A previous payload without IPayloadWithCore gives null, which counts as
            // moved whenever the new location is not null.
            if (isLocationChanged(previousDestinationLatLng, destinationLatLng) && destinationManuallySelectedPolygon == null) {
                sendAddressLocationRequest(AddressType.DROPOFF)
            }
        } else if (SetOriginState::class.java == newState.javaClass &&
            (SetOriginMapMovingState::class.java == previousState.javaClass ||
                SetOriginMovingToCurrentLocationState::class.java == previousState.javaClass ||
                SetOnMapOriginMovingToCurrentLocationState::class.java == previousState.javaClass) ||
            SetOnMapOriginState::class.java == newState.javaClass
        ) {
            // Covers SetOriginState entered from one of the three map-movement states. An exact
            // SetOnMapOriginState is already taken by the first map branch above.
            requestOriginAddressIfLocationChanged(newState, previousState)
        } else if (isCurrentState(SetDestinationState::class.java) &&
            (SetDestinationMapMovingState::class.java == previousState.javaClass ||
                previousState is SetDestinationMovingToOriginCurrentLocationState)
        ) {
            // In SetDestinationState after map movement, this branch requests the pickup address
            // when the origin moved; no drop-off geocode is made here.
            requestOriginAddressIfLocationChanged(newState, previousState)
        } else if (isCurrentState(SetDestinationState::class.java) &&
            (SetDestinationMapMovingState::class.java == previousState.javaClass ||
                SetOnMapDestinationState::class.java == previousState.javaClass)
        ) {
            // Since the branch above takes SetDestinationMapMovingState predecessors, this one
            // runs for SetOnMapDestinationState predecessors. For those the second operand is
            // true, so the drop-off geocode always runs.
            val previousDestinationLatLng = getDestinationLatLng(previousState)
            val payload = newState.statePayload as IdleStatePayload
            val destinationLatLng = payload.corePayload.destinationLatLng
            val destinationManuallySelectedPolygon: ServicePolygon? = payload.corePayload.destinationManuallySelectedPolygon
            if (isLocationChanged(previousDestinationLatLng, destinationLatLng) && destinationManuallySelectedPolygon == null ||
                SetOnMapDestinationState::class.java == previousState.javaClass
            ) {
                sendAddressLocationRequest(AddressType.DROPOFF)
            }
        } else if (newState.javaClass == RequestingOriginAddressAutoCompleteState::class.java) {
            val query = ifInterfaceReturnOrElse(
                EditIdleAddressStateInterface::class.java,
                { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).originAddressInputText },
                ""
            )
            // Starts the debounced search with the current origin input. The input is empty when
            // the state is not an edit state.
            fetchAddressSuggestions(query, AddressType.PICKUP)
        } else if (newState.javaClass == RequestingDestinationAddressAutoCompleteState::class.java) {
            val query = ifInterfaceReturnOrElse(
                EditIdleAddressStateInterface::class.java,
                { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).destinationAddressInputText },
                ""
            )
            fetchAddressSuggestions(query, AddressType.DROPOFF)
        } else if (isCurrentState(RequestingOriginAddressPlaceDetailsState::class.java)) {
            // Looks up details for the selected origin suggestion. Nothing is requested when the
            // suggestion or its place id is missing, as fetchAddressPlaceDetails checks.
            fetchAddressPlaceDetails(
                ifInterfaceReturnOrElse(
                    EditIdleAddressStateInterface::class.java,
                    { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).selectedOriginSuggestion },
                    null
                )
            )
        } else if (isCurrentState(RequestingAddDestinationSuggestionToFavoriteAddressPlaceDetailsState::class.java) ||
            isCurrentState(RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState::class.java)
        ) {
            // The state class decides origin or destination. The suggestion to add is read from
            // the edit payload, and null when there is none.
            val isOrigin = newState is RequestingAddOriginSuggestionToFavoriteAddressPlaceDetailsState
            fetchAddressDetailsAndAddToFavorites(
                ifInterfaceReturnOrElse(
                    EditIdleAddressStateInterface::class.java,
                    { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).addToFavoriteSuggestion },
                    null
                ),
                isOrigin
            )
        } else if (newState.javaClass == RequestingDestinationAddressPlaceDetailsState::class.java) {
            fetchAddressPlaceDetails(
                ifInterfaceReturnOrElse(
                    EditIdleAddressStateInterface::class.java,
                    { castStateInterface -> (castStateInterface.getStatePayload() as EditIdleAddressStatePayload).selectedDestinationSuggestion },
                    null
                )
            )
            // Sent right after the lookup is started, whether or not a request was made, because
            // fetchAddressPlaceDetails skips a missing place id silently.
            sendEvent(DestinationAddressPlaceDetailsRequestSentEvent::class.java)
        } else if (isCurrentState(WaitingForMapMovingToPreviousOriginLocationState::class.java)) {
            // resolveOrNull gives null when the origin cannot be read, and then nothing is
            // animated. This path goes through cameraAnimationObserver at zoom 17, not through a
            // view action.
            val latLng: LatLng? = ObjectUtils.resolveOrNull(Supplier {
                LatLng(getIdleStatePayload().originLatLng.lat, getIdleStatePayload().originLatLng.lng)
            })
            if (latLng != null) {
                val params = CameraAnimationParams().addLocation(latLng).setAnimate(true).setZoom(17f)
                notifyCameraAnimation(params)
            }
        } else if (isCurrentState(SetOriginMovingToSuggestionLocationState::class.java) ||
            isCurrentState(SetDestinationMovingToSuggestionLocationState::class.java) ||
            isCurrentState(SetOnMapDestinationMovingToSuggestionLocationState::class.java)
        ) {
            // Hides the keyboard first, then aims at the origin for the origin state and at the
            // destination for the two destination states.
            postViewAction(ViewAction("set_keyboard_visibility_action", false))
            val latLng: LatLng? = ObjectUtils.resolveOrNull(
                if (isCurrentState(SetOriginMovingToSuggestionLocationState::class.java)) {
                    Supplier<LatLng> { (newState.payload as IdleStatePayload).originLatLng.googleStyleLatLng }
                } else {
                    Supplier<LatLng> { (newState.payload as IdleStatePayload).destinationLatLng.googleStyleLatLng }
                }
            )
            if (latLng != null) {
                // The camera update itself always uses zoom 17. The finish and cancel events carry
                // a position with the payload's zoom level, and 17 when none resolves.
                val zoom = resolveOrElseNonNull(Supplier { (newState.payload as IdleStatePayload).cameraZoomLevel }, 17f)
                val position = CameraPosition.Builder().target(latLng).zoom(zoom).build()
                postViewAction(
                    ViewAction(
                        "map_camera_update_action",
                        MapCameraUpdatePayload(
                            CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(latLng).zoom(17f).build()),
                            ViaLatLng(latLng),
                            Event.Builder(MapMoveFinishedEvent::class.java).setPayload(position),
                            Event.Builder(MapMoveCanceledEvent::class.java).setPayload(position),
                            400
                        )
                    )
                )
            }
        }

        // Runs after the first chain, whatever branch it took. After a proposal, a
        // last-known-location state or a manual selection, the map is centred on the origin when
        // one can be read.
        if (isCurrentState(SetDestinationAfterProposalState::class.java) ||
            isCurrentState(SetOriginAfterProposalState::class.java) ||
            isCurrentState(SetOriginLastKnownLocationState::class.java) ||
            isCurrentState(ShowManualSelectionOriginState::class.java)
        ) {
            val idleStatePayload = getIdleStatePayload()
            val latLng: LatLng? = ObjectUtils.resolveOrNull(Supplier { idleStatePayload.originLatLng.googleStyleLatLng })
            if (latLng != null) {
                val zoom = resolveOrElseNonNull(Supplier { idleStatePayload.cameraZoomLevel }, 17f)
                val position = CameraPosition.Builder().target(latLng).zoom(zoom).build()
                postViewAction(
                    ViewAction(
                        "map_camera_update_action",
                        MapCameraUpdatePayload(
                            CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(latLng).zoom(17f).build()),
                            ViaLatLng(latLng),
                            Event.Builder(MapMoveFinishedEvent::class.java).setPayload(position),
                            Event.Builder(MapMoveCanceledEvent::class.java).setPayload(position)
                        )
                    )
                )
            }
        } else if (isCurrentState(SetOriginState::class.java) || isCurrentState(SetDestinationState::class.java)) {
            // An idle pickup or drop-off state without an origin address, inside the zone,
            // reverse-geocodes the current map location as the pickup.
            if (getIdleStatePayload().originAddress == null && isInZone()) {
                sendAddressLocationRequest(AddressType.PICKUP)
            }
            // Coming back from the plus-one types screens switches the bottom view back to the
            // pickup and drop-off layout.
            if (ObjectUtils.isInstanceOfAny(
                    previousState, IdleChangePlusOneTypesState::class.java,
                    IdleChangePlusOneTypesErrorDialogState::class.java
                )
            ) {
                postViewAction(ViewAction("show_address_bottom_view_action", AddressBottomView.ViewType.PICKUP_DROPOFF))
            }
            // A state not ready for proposal always collapses the sheet. In SetOriginState the map
            // is also moved back when the origin and the current map location differ.
            if (!(newState.statePayload as IdleStatePayload).isReadyForProposal) {
                logger.debug("Collapsing bottomSheet")
                postViewAction(ViewAction("expand_address_view_action", false))
                if (isCurrentState(SetOriginState::class.java)) {
                    val originLatLng: ViaLatLng? = ObjectUtils.resolveOrNull(Supplier { getIdleStatePayload().originLatLng })
                    val currentMapLocation: ViaLatLng? = ObjectUtils.resolveOrNull(Supplier { getIdleStatePayload().currentMapLocation })
                    // Compared after rounding to 5 places. For example, origin 40.712801 and map
                    // 40.712849 round to 40.71280 and 40.71285, so the map moves. Nothing moves
                    // when either location is missing.
                    if (originLatLng != null && currentMapLocation != null && isLocationChanged(originLatLng, currentMapLocation)) {
                        logger.debug(
                            "Origin location $originLatLng is not as map current location $currentMapLocation. Move map to new location"
                        )
                        val googleStyleLatLng = originLatLng.googleStyleLatLng
                        val zoom = resolveOrElseNonNull(Supplier { getIdleStatePayload().cameraZoomLevel }, 17f)
                        val position = CameraPosition.Builder().target(googleStyleLatLng).zoom(zoom).build()
                        postViewAction(
                            ViewAction(
                                "map_camera_update_action",
                                MapCameraUpdatePayload(
                                    CameraUpdateFactory.newCameraPosition(
                                        CameraPosition.Builder().target(googleStyleLatLng).zoom(17f).build()
                                    ),
                                    ViaLatLng(googleStyleLatLng),
                                    Event.Builder(MapMoveFinishedEvent::class.java).setPayload(position),
                                    Event.Builder(MapMoveCanceledEvent::class.java).setPayload(position)
                                )
                            )
                        )
                    }
                }
            }
        } else if (isCurrentState(IdleChangePlusOneTypesState::class.java)) {
            // Entering the plus-one types state switches the bottom view to the passengers layout.
            postViewAction(ViewAction("show_address_bottom_view_action", AddressBottomView.ViewType.CHANGE_PASSENGERS))
        }

        // Runs after both chains. An expanded sheet is collapsed on entering any set-on-map state
        // while the UI is active.
        if (isUiActive() && newState is SetOnMapInterface && isBottomSheetExpanded()) {
            logger.debug("Collapsing bottomSheet in SetOnMapInterface")
            postViewAction(ViewAction("expand_address_view_action", false))
        }
    }

    @IntRange(from = 1L)
    fun getPassengersCount(): Int {
        // Defaults to 1 outside idle states and when the payload count cannot be resolved.
        return ifStateReturnOrElse(IdleState::class.java, { state ->
            ObjectUtils.resolveOrElse(Supplier { state.payload.passengersCount }, 1) ?: 1
        }, 1)
    }

    fun onOriginAddressTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        logger.debug("AddressPuInput: $text")
        val state = currentState
        if (state is EditOriginAddressState && state !is SwapAddressStateInterface) {
            onAddressTextChanged(AddressType.PICKUP, text, start, before, count)
        }
    }

    fun getPassengersCountText(): String {
        return getPassengersCount().toString()
    }

    @IntRange(from = 0L)
    fun getPlusOneItemsCount(): Int {
        // Defaults to 0 outside idle states and when the payload count cannot be resolved.
        return ifStateReturnOrElse(IdleState::class.java, { state ->
            ObjectUtils.resolveOrElse(Supplier { state.payload.plusOneTypesItemsCount }, 0) ?: 0
        }, 0)
    }

    fun onPoiSelected(view: View?) {
        // The POI comes from the origin payload in the pickup variation and from the destination
        // payload otherwise. It may be null; the analytics log and the event then carry null, and
        // the description falls back.
        val poiEntity = getSelectedPoiEntity()
        val analyticsAction = if (isPickupVariation()) PoiAction.SET_AS_PICKUP else PoiAction.SET_AS_DESTINATION
        PoiDetailsClickAnalyticsLog(poiEntity, analyticsAction.analyticsName).send()
        stateMachine.dispatch(
            Event.Builder(PoiSelectedEvent::class.java)
                .setPayload(poiEntity)
        )
        val description = poiEntity?.description
        sendDropoffSelectionAnalytics(
            description ?: FavoriteTypeName.fromValue(-1),
            SelectionOptionName.fromValue(0),
            selectionTimer!!.getElapsedTime(),
            TypeInTypeName.fromValue(4)
        )
    }

    fun onSetOnMapClick(view: View) {
        KeyboardUtils.hideKeyboard(view.context, view)
        // The timer starts before the event is dispatched, so later elapsed times measure from
        // this click.
        selectionTimer!!.start()
        stateMachine.dispatch(Event.Builder(ClickSetOnMapEvent::class.java))
    }

    fun requestHeightCalculation() {
        // The flag is false while a set-on-map or map-moving state is current, and true otherwise.
        val isNotOnMap = !ObjectUtils.isInstanceOfAny(
            currentState, SetOnMapInterface::class.java, MapMovingStateInterface::class.java
        )
        postViewAction(ViewAction("calculate_height_view_action", CalculateHeightPayload(0, isNotOnMap, false, false)))
    }

    fun getPoiSearchResults(): LiveData<PagedResult<List<POISearchModel>>?> {
        return poiSearchResults
    }

    fun getOriginConfirmButtonVisibility(): Int {
        val state = currentState
        val isSettingEnabled = isSettingEnabled()
        // Hidden when the setting is enabled during origin editing, when the sheet is expanded, in
        // SetDestinationState, or out of zone. For example, SetOriginState, in zone and collapsed
        // shows it.
        val visibility = if (isSettingEnabled && state is EditOriginAddressState ||
            isBottomSheetExpanded() || state is SetDestinationState || !isInZone()
        ) View.GONE else View.VISIBLE
        logger.debug("geOriginConfirmButtonVisibility: " + (visibility == View.VISIBLE))
        return visibility
    }

    fun getReadOnlyDestinationAddressText(): String {
        // In idle states: inside the zone the destination's default address, or where_to when it
        // cannot be resolved; outside the zone the pickup search hint. Any other state shows
        // tap_to_look_for_an_address.
        val text = ifStateReturnOrElse(
            IdleState::class.java, { castState ->
                if (isInZone()) {
                    ObjectUtils.resolveOrElse(
                        Supplier { castState.payload.destinationAddress.defaultAddress },
                        ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.where_to)
                    ) ?: ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.where_to)
                } else {
                    ViaRiderApplication.getInstance().lokaliseResources
                        .getString(R.string.tap_to_search_for_a_pickup_address)
                }
            },
            ViaRiderApplication.getInstance().lokaliseResources.getString(R.string.tap_to_look_for_an_address)
        )
        logger.debug("getReadOnlyDestinationAddressText() $text")
        return text
    }

    fun sendAddressLocationRequest(addressType: AddressType, sendOnlyIfNeeded: Boolean = false) {
        // A missing location becomes (0, 0), and then any zero coordinate clears it. For example,
        // (0.0, 34.8) sends no request at all, and neither callback fires.
        var location: ViaLatLng? = getIdleStatePayload().currentMapLocation
        if (location == null) {
            location = ViaLatLng(0.0, 0.0)
        }
        if (location.lat == 0.0 || location.lng == 0.0) {
            location = null
        }
        if (location != null) {
            addressFinder.findAddress(
                FinderRequest(location, addressType),
                { result: FinderResult ->
                    when (addressType) {
                        AddressType.PICKUP -> {
                            // The result is applied only if the current state is one the response
                            // event supports, so a result that arrives after the state moved on is
                            // dropped; the pickup analytics are recorded only in that case.
                            if (isCurrentStateSupported(OriginAddressResponseEvent().supportedCurrentStates)) {
                                getAddressFinderAnalyticsData().onAddressFound(addressType, result)
                                stateMachine.dispatch(
                                    Event.Builder(OriginAddressResponseEvent::class.java)
                                        .setPayload(result)
                                )
                            }
                        }

                        AddressType.DROPOFF -> {
                            if (isCurrentStateSupported(DestinationGeocodeAddressResponseEvent().supportedCurrentStates)) {
                                stateMachine.dispatch(
                                    Event.Builder(DestinationGeocodeAddressResponseEvent::class.java)
                                        .setPayload(result)
                                )
                            }
                        }

                        else -> {}
                    }
                },
                { throwable: Throwable ->
                    logger.error("Unable to geocode address$throwable")
                    // On failure the analytics for this side are cleared. A supported state still
                    // gets a response, with a FinderResult built from a fallback string instead of
                    // an address.
                    getAddressFinderAnalyticsData().clear(addressType)
                    when (addressType) {
                        AddressType.PICKUP -> if (isCurrentStateSupported(OriginAddressResponseEvent().supportedCurrentStates)) {
                            stateMachine.dispatch(
                                Event.Builder(OriginAddressResponseEvent::class.java)
                                    .setPayload(
                                        FinderResult(
                                            ViaRiderApplication.getInstance()
                                                .lokaliseResources
                                                .getString(R.string.pickup_default_address)
                                        )
                                    )
                            )
                        }

                        AddressType.DROPOFF -> if (isCurrentStateSupported(DestinationGeocodeAddressResponseEvent().supportedCurrentStates)) {
                            stateMachine.dispatch(
                                Event.Builder(DestinationGeocodeAddressResponseEvent::class.java)
                                    .setPayload(
                                        FinderResult(
                                            ViaRiderApplication.getInstance()
                                                .lokaliseResources
                                                .getString(R.string.where_would_you_like_to_go)
                                        )
                                    )
                            )
                        }

                        else -> {}
                    }
                },
                sendOnlyIfNeeded
            )
        }
    }

    fun getOriginTitleVisibility(): Int {
        // Shown only while the sheet is not expanded and the state is not SetOriginState.
        return if (!isBottomSheetExpanded() && currentState !is SetOriginState) View.VISIBLE else View.GONE
    }

    /**
     * The info rows (the email verification banner).
     */
    val infoContainerVisibility: Int
        get() = getEmailVerificationVisibility()

    /**
     * The status bar gap, needed only while the expanded sheet covers the screen.
     */
    val topBarVisibility: Int
        get() = if (isBottomSheetExpanded()) View.VISIBLE else View.GONE

    /**
     * The footer and bottom containers are driven by the same expanded check with opposite
     * results, so one of the two is always visible.
     */
    val footerContainerVisibility: Int
        get() = if (isBottomSheetExpanded()) View.VISIBLE else View.GONE

    val bottomContainerVisibility: Int
        get() = if (isBottomSheetExpanded()) View.GONE else View.VISIBLE

    /**
     * What the date and passengers row shows: the passenger count.
     */
    val dateAndPassengersModel: String
        get() = getPassengersCountText()

    /**
     * The call to action gives way to the suggestions while an address is typed.
     */
    fun isCtaHidden(): Boolean = currentState is EditIdleAddressStateInterface

    /**
     * On expand the destination field takes the focus, unless the origin is being edited.
     */
    fun shouldFocusDestination(): Boolean = currentState !is EditOriginAddressState

    /**
     * Only the collapsed destination suggestions (at most three rows) change the peek height.
     */
    fun canUpdatePeekHeight(): Boolean = currentState is SetDestinationState

    private fun getAnimatedVisibility(): AnimatedVisibility {
        // An open drawer hides the view before any state is checked. In idle states visible help
        // and support actions hide it, and otherwise the state's own addressesViewVisibility
        // applies; every other state hides it.
        if (drawerRouter.isDrawerOpen()) {
            return AnimatedVisibility.ANIMATE_GONE
        }
        val animatedVisibility = ifStateReturnOrElse(IdleState::class.java, { _ ->
            if (currentState.payload.corePayload.isHelpSupportActionsVisible) {
                AnimatedVisibility.ANIMATE_GONE
            } else {
                currentState.addressesViewVisibility
            }
        }, AnimatedVisibility.ANIMATE_GONE)
        logger.debug("getAnimatedVisibility $animatedVisibility")
        return animatedVisibility
    }

    // Coordinates are compared at 5 decimal places
    private fun roundCoordinate(coordinate: Double): Double {
        // Rounds half up at 5 places. For example, 32.0000049 gives 32.00000 and 32.0000051 gives
        // 32.00001, so two nearly equal points can still differ after rounding.
        return BigDecimal.valueOf(coordinate).setScale(5, RoundingMode.HALF_UP).toDouble()
    }

    private fun roundLatLng(latLng: ViaLatLng?): ViaLatLng? {
        if (latLng != null) {
            // Builds a new ViaLatLng and leaves the one passed in unchanged.
            val rounded = ViaLatLng()
            rounded.lat = roundCoordinate(latLng.lat)
            rounded.lng = roundCoordinate(latLng.lng)
            return rounded
        }
        return null
    }

    private fun getAddressTextOrFallback(addressEntity: AddressEntity?, fallbackText: String): String {
        val defaultAddress = addressEntity?.defaultAddress
        // A null entity, a null default address and an empty string all give the fallback text.
        return if (!defaultAddress.isNullOrEmpty()) defaultAddress else fallbackText
    }

    private fun isCurrentStateSupported(supportedCurrentStates: List<Class<out State<Any>>>): Boolean {
        @Suppress("UNCHECKED_CAST")
        val stateClasses = (supportedCurrentStates as List<Class<out State<*>?>>).toTypedArray()
        return ObjectUtils.isInstanceOfAny(currentState, *stateClasses)
    }

    private fun requestOriginAddressIfLocationChanged(newState: State<*>, previousState: State<*>) {
        // Reads the origin from the previous state's core payload. A payload without a core gives
        // null, which counts as moved.
        val previousOriginLatLng = getOriginLatLng(previousState)
        val payload = newState.statePayload as IdleStatePayload
        val originLatLng = payload.corePayload.originLatLng
        val originManuallySelectedPolygon: ServicePolygon? = payload.corePayload.originManuallySelectedPolygon
        if (isLocationChanged(previousOriginLatLng, originLatLng) && originManuallySelectedPolygon == null) {
            sendAddressLocationRequest(AddressType.PICKUP)
        }
    }

    private fun sendDropoffSelectionAnalytics(
        favoriteType: String,
        selectionOption: String,
        timeToSetDropOff: String,
        typeInType: String
    ) {
        DropoffSelectionAnalyticsLog(
            favoriteType,
            selectionOption,
            timeToSetDropOff,
            typeInType
        ).send()
    }

    private fun mapPoiObjects(response: GetPoiResponse, allPoiTypes: Map<String, PoiType>): List<POISearchModel> {
        // Each POI is mapped separately, so one that fails to map is reported and left out while
        // the others are kept. Null poiObjects gives an empty list.
        return response.poiObjects
            ?.map { poi -> runCatching { PoiSearchModelMapper.map(allPoiTypes, poi) } }
            ?.reportFailures()
            ?.getSuccessful()
            ?: emptyList()
    }

    private fun notifyCameraAnimation(cameraAnimationParams: CameraAnimationParams) {
        cameraAnimationObserver?.onChanged(cameraAnimationParams)
    }

    private fun onAddressTextChanged(addressType: AddressType, text: CharSequence, start: Int, before: Int, count: Int) {
        // Checks the state again, since this is also reached through the public text handlers.
        // Null and empty text both become the empty query.
        if (ObjectUtils.isInstanceOfAny(currentState, EditOriginAddressState::class.java, EditDestinationAddressState::class.java)) {
            val query = if (TextUtils.isEmpty(text.toString())) "" else text.toString()
            when (addressType) {
                AddressType.PICKUP -> {
                    if (TextUtils.isEmpty(query)) {
                        // An empty input first pops the key saved by the clear-button handler. If
                        // a state was saved, that click already dispatched the clear event and
                        // nothing more is sent; if not, the text was emptied by typing and the
                        // clear event is dispatched here.
                        if (TripStateMachine.getInstance()
                                .popSavedPreviousStateByKey(CLICK_CLEAR_ORIGIN_ADDRESS_INPUT_SAVED_STATE_KEY) == null
                        ) {
                            stateMachine.dispatch(Event.Builder(ClickClearOriginAddressInputEvent::class.java))
                        }
                    } else {
                        stateMachine.dispatch(Event.Builder(OriginAddressInputEditedEvent::class.java).setPayload(query))
                    }
                }

                AddressType.DROPOFF -> {
                    if (TextUtils.isEmpty(query)) {
                        if (TripStateMachine.getInstance()
                                .popSavedPreviousStateByKey(CLICK_CLEAR_DESTINATION_ADDRESS_INPUT_SAVED_STATE_KEY) == null
                        ) {
                            stateMachine.dispatch(Event.Builder(ClickClearDestinationAddressInputEvent::class.java))
                        }
                    } else {
                        stateMachine.dispatch(Event.Builder(DestinationAddressInputEditedEvent::class.java).setPayload(query))
                    }
                }

                else -> {}
            }
        }
    }

    private fun getIdleStatePayload(): IdleStatePayload {
        // Outside idle states this returns a fresh payload with an empty CorePayload instead of
        // null, so callers read its default values.
        return ifStateReturnOrElse(
            IdleState::class.java,
            { castState -> castState.payload as IdleStatePayload },
            IdleStatePayload(CorePayload())
        )
    }

    private suspend fun getGoogleSuggestions(
        query: String,
        addressType: AddressType,
        userLocation: ViaLatLng?
    ): ArrayList<Address> {
        // Suspends until AddressSuggestionsContinuationCallback delivers a list; cancelling the
        // caller cancels this wait.
        return suspendCancellableCoroutine { continuation ->
            AddressSuggestionsUtils.getAddressSuggestions(
                getApplication<Application>(), query, repositoriesContainer.cityRepository.getCurrentCity(),
                AddressSuggestionsContinuationCallback(continuation), addressType, googleApiClient, userLocation
            )
        }
    }

    private suspend fun getPagedPoiSuggestions(
        query: String,
        allPoiTypes: Map<String, PoiType>,
        userLocation: ViaLatLng?
    ): PagedResult<List<POISearchModel>> {
        // Always requests the first page, index 0; later pages come through loadNextPoiPage.
        val response = searchPois(query, 0, userLocation)
        return PagedResult(mapPoiObjects(response, allPoiTypes), response.pageNum, response.pageTotal, userLocation)
    }

    private fun dispatchSuggestionsResponse(
        query: String,
        addresses: ArrayList<Address>,
        pois: PagedResult<List<POISearchModel>>?,
        addressType: AddressType
    ) {
        // Missing POIs give an empty list and page 0 of 0.
        val poiSearchModels = pois?.items ?: emptyList<POISearchModel>()
        val pageNumber = pois?.pageNum ?: 0
        val pageTotal = pois?.pageTotal ?: 0
        val payload = AddressSuggestionResponseEventPayload(query, addresses, poiSearchModels, pageNumber, pageTotal, addressType)

        when (addressType) {
            AddressType.PICKUP -> {
                val originText = (currentState?.payload as? EditIdleAddressStatePayload)?.originAddressInputText
                // Drops stale results. If the query was "bro" but the input now reads "broad", no
                // event is sent. A non-edit payload counts as an empty input, so it only matches
                // an empty query.
                if ((originText ?: "") == query) {
                    sendEventWithPayload(OriginAddressSuggestionsResponseEvent::class.java, payload)
                }
            }

            AddressType.DROPOFF -> {
                val destinationText = (currentState?.payload as? EditIdleAddressStatePayload)?.destinationAddressInputText
                if ((destinationText ?: "") == query) {
                    sendEventWithPayload(DestinationAddressSuggestionsResponseEvent::class.java, payload)
                }
            }

            else -> {}
        }
    }

    private fun fetchAddressDetailsAndAddToFavorites(suggestion: SerializableSuggestion?, isOrigin: Boolean) {
        // The SingleClickListener is invoked at once, with a null view. Success and failure both
        // send the same response event, and a failure sends it with a null payload.
        if (suggestion != null) {
            object : SingleClickListener() {
                override fun onSingleClick(view: View?) {
                    val responseEvent = if (isOrigin) AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class.java
                    else AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class.java
                    AddressSuggestionsUtils.getPlaceDetails(
                        this@AddressesViewModel.getApplication<Application>(), suggestion,
                        object : AddressSuggestionsUtils.PlaceDetailsCallback {
                            override fun onSuccess(addressSuggestion: SerializableSuggestion) {
                                sendEventWithPayload(responseEvent, addressSuggestion)
                            }

                            override fun onError(throwable: Throwable) {
                                ExceptionHandlerWrapper.getInstance().logException(throwable)
                                sendEventWithPayload(responseEvent, null)
                            }
                        }
                    )
                }
            }.onClick(null)
        } else {
            // A null suggestion still sends the matching response event, with a null payload, so
            // the waiting state receives an answer.
            logger.error("fetchAddressDetailsAndAddToFavorites suggestion is either empty or does not have place id $suggestion")
            sendEventWithPayload(
                if (isOrigin) AddOriginToFavoriteAddressPlaceDetailsResponseEvent::class.java
                else AddDestinationToFavoriteAddressPlaceDetailsResponseEvent::class.java,
                null
            )
        }
    }

    /** The name of the POI selected on the map, shown on the sheet while it is confirmed. */
    fun getSelectedPoiTitle(): String? = getSelectedPoiEntity()?.title

    private fun getSelectedPoiEntity(): PoiEntity? {
        // Reads the origin POI in the pickup variation and the destination POI otherwise;
        // resolveOrNull gives null when it cannot be read.
        val supplier: Supplier<PoiEntity> = if (isPickupVariation()) {
            Supplier { currentState.statePayload.originPoiEntity }
        } else {
            Supplier { currentState.statePayload.destinationPoiEntity }
        }
        return ObjectUtils.resolveOrNull(supplier)
    }

    private fun isLocationChanged(previousLocation: ViaLatLng?, newLocation: ViaLatLng?): Boolean {
        val roundedPreviousLocation = roundLatLng(previousLocation)
        // Compares rounded values. Two nulls count as unchanged, and null against a location
        // counts as changed.
        return roundLatLng(newLocation) != roundedPreviousLocation
    }

    private suspend fun getPoiNextPage(query: String, currentPage: Int, userLocation: ViaLatLng?): GetPoiResponse {
        val locale = LocaleUtils.getLocale(getApplication<Application>())
        // Asks for 20 POIs per page, with the query as a one-element list; searchPois below builds
        // the same request.
        return poiRepository.getPois(locale, 20, currentPage, listOf(query), userLocation)
    }

    private fun fetchAddressPlaceDetails(suggestion: SerializableSuggestion?) {
        // Without a suggestion or a non-empty place id nothing is requested and no event is sent.
        if (suggestion != null && !TextUtils.isEmpty(suggestion.placeId)) {
            AddressSuggestionsUtils.getPlaceDetails(
                getApplication<Application>(), suggestion,
                object : AddressSuggestionsUtils.PlaceDetailsCallback {
                    override fun onSuccess(addressSuggestion: SerializableSuggestion) {
                        sendEventWithPayload(AddressPlaceDetailsResponseEvent::class.java, addressSuggestion)
                    }

                    override fun onError(throwable: Throwable) {
                        ExceptionHandlerWrapper.getInstance().logException(throwable)
                        // A failed lookup sends the response event without a payload.
                        sendEvent(AddressPlaceDetailsResponseEvent::class.java)
                    }
                }
            )
        }
    }

    private suspend fun searchPois(query: String, pageNumber: Int, userLocation: ViaLatLng?): GetPoiResponse {
        val locale = LocaleUtils.getLocale(getApplication<Application>())
        return poiRepository.getPois(locale, 20, pageNumber, listOf(query), userLocation)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun fetchAddressSuggestions(query: String, addressType: AddressType, isPreDefinedSuggestedPois: Boolean = false) {
        // Debounces typing: "b", "br" and "bro" within 400 ms each cancel the previous job during
        // its delay, so only "bro" is searched.
        suggestionsJob?.cancel()
        suggestionsJob = viewModelScope.launch {
            delay(400)
            // Waits for the last known location from LocationProvider; a null location is passed
            // on as it is.
            val userLocation = suspendCancellableCoroutine<ViaLatLng?> { continuation ->
                LocationProvider.getInstance().getLastLocation { location -> continuation.resume(location) }
            }

            // The Google and POI lookups run concurrently. A failed POI lookup is logged and leaves
            // the POIs out, so the addresses are still shown.
            val googleResult = async { getGoogleSuggestions(query, addressType, userLocation) }
            // The Google lookup has already started when the POI types are loaded. A failure here
            // is outside the try below and ends the job.
            val allPoiTypes = poiTypesRepository.getAllPoiTypes()
            val poiResult = async {
                try {
                    getPagedPoiSuggestions(query, allPoiTypes, userLocation)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ExceptionHandlerWrapper.getInstance().logException(e)
                    null
                }
            }
            // A failed Google lookup throws here, and nothing is emitted or dispatched. The POI
            // result is null only after a logged failure.
            awaitAll(googleResult, poiResult)

            val addresses = googleResult.getCompleted()
            val pois: PagedResult<List<POISearchModel>>? = poiResult.getCompleted()
            // Emitted even when null, which clears the previous page before the predefined store
            // and the dispatch below.
            poiSearchFlow.emit(pois)

            if (isPreDefinedSuggestedPois) {
                predefinedSuggestedPoisRepository.setPredefinedSuggestedPois(pois?.items ?: emptyList())
            }

            dispatchSuggestionsResponse(query, addresses, pois, addressType)
        }
    }

    private fun getDestinationLatLng(previousState: State<*>): ViaLatLng? {
        // Only payloads that implement IPayloadWithCore carry locations. Any other payload gives
        // null, as getOriginLatLng below also does.
        return if (previousState.statePayload is IPayloadWithCore) {
            (previousState.statePayload as IPayloadWithCore).corePayload.destinationLatLng
        } else {
            null
        }
    }

    private fun getOriginLatLng(previousState: State<*>): ViaLatLng? {
        return if (previousState.statePayload is IPayloadWithCore) {
            (previousState.statePayload as IPayloadWithCore).corePayload.originLatLng
        } else {
            null
        }
    }

    companion object {
        private val logger: ViaLogger =
            ViaLogger.getLogger(AddressesViewModel::class.java)

        /**
         * Key under which onClearOriginAddressInputClick saves the state and onAddressTextChanged
         * pops it; the destination key below is used the same way.
         */
        private const val CLICK_CLEAR_ORIGIN_ADDRESS_INPUT_SAVED_STATE_KEY =
            "via.rider.viewmodel.AddressesViewModel.CLICK_CLEAR_ORIGIN_ADDRESS_INPUT_SAVED_STATE_KEY"
        private const val CLICK_CLEAR_DESTINATION_ADDRESS_INPUT_SAVED_STATE_KEY =
            "via.rider.viewmodel.AddressesViewModel.CLICK_CLEAR_DESTINATION_ADDRESS_INPUT_SAVED_STATE_KEY"
    }
}
