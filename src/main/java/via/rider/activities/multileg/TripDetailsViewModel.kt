/*
 * Keeps the details of a multi-leg trip as a request state (loading, success or error) and builds
 * the map elements, zoom state, drawer, ticket, ETA and cancellation actions around it. Every
 * heartbeat passes first through the zoom handling and then through the ride handling. The ride
 * handling rebuilds the UI model for waiting, boarded or finished rides. Proposal screens load the
 * legs through the legacy multi-leg use case, either once or on each tick of the polling timer.
 * resetState stops that polling and re-arms the one-time itinerary analytics. Screens get results
 * through LiveData, StateFlow or the Observer callbacks they pass in.
 */
package via.rider.activities.multileg

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel
import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import via.rider.ViaRiderApplication
import via.rider.activities.multileg.usecase.GetTripRouteDetailsFromLegacyMultiLegApi
import via.rider.activities.multileg.usecase.GetTripRouteDetailsFromMultiLegApi
import via.rider.activities.tickets.RemoteTicketsStage
import via.rider.analytics.AnalyticsManager
import via.rider.analytics.enums.AccessFromScreenEnum
import via.rider.analytics.logs.cancellation.CancelRideAnalyticsLog
import via.rider.analytics.logs.cancellation.CancelRideScreen
import via.rider.analytics.logs.cancellation.CancellationDialogShownEvent
import via.rider.analytics.logs.cancellation.CancellationSource
import via.rider.analytics.logs.cancellation.RiderLateCancellationSource
import via.rider.analytics.logs.tickets.BuyTicketClickAnalyticsEvent
import via.rider.analytics.logs.trip.TripItineraryScreenImpressionAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PublicTransportBuyTicketAnalyticsLog
import via.rider.analytics.logs.trip.publictransport.PublicTransportRouteImpressionAnalyticsLog
import via.rider.features.alternative_lines.analytics.AlternativeLinesImpressionAnalyticsLog
import via.rider.features.alternative_lines.analytics.AlternativeLinesSelectedAnalyticsLog
import via.rider.features.cancellation.CancelReasonType
import via.rider.features.cancellation.CancellationReasonModel
import via.rider.features.cancellation.ui.CancellationDialog
import via.rider.features.cancellation.ui.CancellationReasonSelectionDialog
import via.rider.features.cancellation.use_case.IsCancellationReasonsEnableUseCase
import via.rider.features.common.drawer.DrawerController
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.drawer.di.DrawerControllerProvider
import via.rider.features.common.extension.isVanLocationAvailable
import via.rider.features.common.viewmodel.RequestState as ViewState
import via.rider.features.dialog.DialogManager
import via.rider.features.dialogs.DialogRequest
import via.rider.features.dialogs.TicketsErrorDialogRequest
import via.rider.features.feedback.FeedbackRepository
import via.rider.features.im_late.mapper.ImLateDataObjectMapper
import via.rider.features.im_late.models.ImLateUIModel
import via.rider.features.map.MapElements
import via.rider.features.navigation.ExternalLinkNavigationEvent
import via.rider.features.navigation.NavigationEvent
import via.rider.features.navigation.TicketsWebNavigationEvent
import via.rider.features.proposal.usecase.ProposalActionsBus
import via.rider.features.trip_details.mapper.PublicTransportEtaMapper
import via.rider.features.trip_details.mapper.TripDetailsMapElementsMapper
import via.rider.features.trip_details.mapper.TripRouteMapper
import via.rider.features.trip_details.model.TripDetailsButtonUIModel
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.features.trip_details.model.TripRouteLegUIModel
import via.rider.features.trip_details.model.TripRouteViaLegUIModel
import via.rider.features.trip_details.model.getLegModes
import via.rider.features.trip_details.model.getLegTypes
import via.rider.features.trip_details.ui.DraggableRideDetailsDrawerScreen
import via.rider.features.trip_details.usecase.TripDetailsUseCase
import via.rider.features.trip_details.usecase.zoom_handling.HandleZoom
import via.rider.features.trip_details.usecase.zoom_handling.ZoomOnFirstStopAndLocation
import via.rider.features.van_route.VanRouteRepository
import via.rider.features.web_verification.repository.WebVerificationRepository
import via.rider.features.web_verification.repository.WebVerificationRepositoryProvider
import via.rider.features.zoom_button.model.InRideZoomButtonUIModel
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState
import via.rider.features.zoom_button.model.type.InRideZoomType
import via.rider.frontend.entity.directions.AlternativeLine
import via.rider.frontend.entity.directions.MultiLeg
import via.rider.frontend.entity.intermodal.InterModalData
import via.rider.frontend.entity.ride.RideDetails
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.frontend.response.CancelPrescheduledRecurringSeriesRideResponse
import via.rider.frontend.response.GetCancellationDetailsResponse
import via.rider.frontend.response.HeartBeatResponse
import via.rider.frontend.response.MultilegProposalResponse
import via.rider.frontend.response.WebVerificationResponse
import via.rider.infra.exception.ExceptionHandlerWrapper
import via.rider.infra.frontend.error.APIError
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.logging.ViaLogger
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.infra.utils.LocaleUtils
import via.rider.interfaces.MapTouchListener
import via.rider.managers.ConcessionPlusOneResponseManager
import via.rider.managers.HeartBeatManagerHolder
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.multileg.PublicTransportEtaData
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.viewmodel.MapCallbackProvider
import java.util.Locale

/**
 * Exposes zoom state and map elements as a MapCallbackProvider, and hides the zoom button on map
 * touch as a MapTouchListener.
 */
@HiltViewModel
class TripDetailsViewModel @Inject constructor(
    application: Application,
    private val heartBeatManager: HeartBeatManagerKT,
    private val multilegUseCase: GetTripRouteDetailsFromMultiLegApi,
    private val legacyMultilegUseCase: GetTripRouteDetailsFromLegacyMultiLegApi,
    private val tripRouteMapper: TripRouteMapper,
    private val multiLegRepository: MultiLegRepository,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository,
    private val rideScheduleRepository: RideScheduleRepository,
    private val imLateDataObjectMapper: ImLateDataObjectMapper,
    private val tripDetailsMapElementsMapper: TripDetailsMapElementsMapper,
    private val feedbackRepository: FeedbackRepository,
    private val handleZoom: HandleZoom,
    private val zoomOnFirstStopAndLocation: ZoomOnFirstStopAndLocation,
    private val vanRouteRepository: VanRouteRepository,
    private val concessionPlusOneResponseManager: ConcessionPlusOneResponseManager,
    private val dialogManager: DialogManager,
    private val isCancellationReasonsEnableUseCase: IsCancellationReasonsEnableUseCase
) : AndroidViewModel(application), MapCallbackProvider, MapTouchListener {

    companion object {
        val logger: ViaLogger = ViaLogger.getLogger(TripDetailsViewModel::class.java)
    }

    /**
     * Written by onVisibilityChanged.
     */
    private var isVisible: Boolean = false
    /**
     * Holds only the job from the latest polling tick, so cancelling it stops at most that one
     * load.
     */
    private var pollingJob: Job? = null
    /**
     * Stored and returned for callers; this class never calls it.
     */
    private var tripDetailsUseCase: TripDetailsUseCase? = null
    /**
     * Set once both impression logs in trackRouteImpression are sent, and cleared by resetState so
     * the next trip logs again.
     */
    private var hasTrackedItinerary = false
    private var hasTrackedRouteImpression = false
    /**
     * Supplies request and proposal ids to the ticket flow and the input for the alternative-lines
     * logs. While it is null, those logs are skipped.
     */
    private var analyticsData: MultiLegAnalyticsData? = null

    /**
     * Filled by onOpenUrlClick from a leg's live vehicle and cleared by resetState.
     */
    val publicTransportEtaData: MutableLiveData<PublicTransportEtaData?> by lazy { MutableLiveData<PublicTransportEtaData?>() }
    /**
     * True from zoom level 13 upward; see updateZoomVisibility.
     */
    val showEtaBubble: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    /**
     * Drives startPollingData. cancelPollingJobs stops it.
     */
    private val pollingTimer = MultiLegPollingTimer()

    /**
     * Fetched once at construction; fetchWebVerification sends every ticket-purchase request
     * through it.
     */
    private val webVerificationRepository: WebVerificationRepository = WebVerificationRepositoryProvider.get(application)
    private val analytics: AnalyticsManager = AnalyticsManager.getInstance(application)

    // --- UI & State Management ---
    private val _rideDetailsState = MutableStateFlow<ViewState<TripDetailsUIModel>>(ViewState.Loading())
    /**
     * Starts as Loading, so the screen shows progress until the first model arrives from a
     * heartbeat or a legs load.
     */
    val rideDetailsState: StateFlow<ViewState<TripDetailsUIModel>>
        get() = _rideDetailsState

    /**
     * Starts as None. In that state the first heartbeat with a known van location zooms to the
     * van; see handleHeartbeatZoom.
     */
    private val zoomMutableState = MutableStateFlow<ZoomState>(ZoomState.None)
    override val zoomState: StateFlow<ZoomState> = zoomMutableState

    // Map elements of the trip merged with the van route elements
    override val mapElements: StateFlow<MapElements?> = combine(
        rideDetailsState.map { state ->
            if (state is ViewState.Success) tripDetailsMapElementsMapper.map(state.data) else null
        },
        vanRouteRepository.getMapElements(),
        ::Pair
    ).map { (tripMapElements, vanRouteMapElements) ->
        tripMapElements?.let { MapElements(it.elements + vanRouteMapElements.elements) } ?: vanRouteMapElements
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Emits true only while the latest heartbeat says ACCEPTED and map elements exist.
     * distinctUntilChanged turns it into a stream of transitions, so collectors react once per
     * change and not once per heartbeat.
     */
    val acceptedZoomFlow: Flow<Boolean> = combine(
        heartBeatManager.heartBeatFlow.map { heartbeat ->
            heartbeat?.interModalData?.rideStatus == RideStatus.ACCEPTED
        },
        mapElements,
        ::Pair
    ).map { (isAccepted, elements) ->
        isAccepted && elements != null
    }.distinctUntilChanged()

    /**
     * Holds the latest navigation request for the screen to act on. Set by the ticket flow.
     */
    private val _navigationEvents = MutableLiveData<NavigationEvent?>(null)
    val navigationEvents: LiveData<NavigationEvent?>
        get() = _navigationEvents

    /**
     * Holds the latest dialog request. Both ticket failure paths post TicketsErrorDialogRequest
     * here.
     */
    private val _dialogEvents = MutableLiveData<DialogRequest?>(null)
    val dialogEvents: LiveData<DialogRequest?>
        get() = _dialogEvents

    /**
     * Set to true by the onStart hook that loadLegsForIntermodalRide passes for ACCEPTED rides.
     * The screen clears it with hideLoading.
     */
    private val _loadingState = MutableStateFlow(false)
    val loadingState: StateFlow<Boolean>
        get() = _loadingState

    /**
     * Filled only by loadLegsWithLegacyUiSupport when showImLateOption is set.
     */
    val imLateState = MutableStateFlow<ImLateUIModel?>(null)

    private val _ticketStateFlag = MutableStateFlow(false)
    val ticketStateFlag: StateFlow<Boolean>
        get() = _ticketStateFlag

    /**
     * The drawer this view model opens and closes as the heartbeat reports ride stages.
     */
    val drawerController: DrawerController = DrawerControllerProvider.get(application)

    /**
     * Both collectors start at construction and live as long as viewModelScope.
     */
    init {
        registerHeartbeatListener()
        registerStateLogging()
    }

    private fun registerHeartbeatListener() {
        viewModelScope.launch {
            // Zoom is handled before the ride state, so handleZoom reads the ride details and map
            // elements that were in place before this heartbeat changes them.
            heartBeatManager.heartBeatFlow.collect { response ->
                handleHeartbeatZoom(response)
                handleRideHeartbeat(response)
            }
        }
    }

    private fun registerStateLogging() {
        viewModelScope.launch {
            // Logs each transition; error states log the exception message.
            _rideDetailsState.collect { newState ->
                when (newState) {
                    is ViewState.Loading -> logger.debug("RideDetailsState: inflight")
                    is ViewState.Error -> logger.error("RideDetailsState: error - ${newState.exception.message}")
                    is ViewState.Success -> logger.debug("RideDetailsState: success")
                    else -> {}
                }
            }
        }
    }

    /**
     * Acts only when the heartbeat carries a usable van location. Other zoom states, such as
     * Hidden after a map touch, are left alone until something sets None or a button again.
     */
    private fun handleHeartbeatZoom(heartbeat: HeartBeatResponse?) {
        if (heartbeat.isVanLocationAvailable()) {
            val state = zoomState.value
            // First van fix: zoom to the van location, then return so the button branch below does
            // not run a second zoom.
            if (state == ZoomState.None) {
                val newZoomState = handleZoom(
                    InRideZoomButtonUIModel(InRideZoomType.VAN_LOCATION),
                    rideDetailsState.value,
                    mapElements.value
                )
                if (newZoomState != null) {
                    zoomMutableState.tryEmit(newZoomState)
                }
                return
            }
            // A zoom button is active: re-run the same button against the new ride state so the
            // camera follows the van. The button is expected to be an InRideZoomButtonUIModel, and
            // the cast throws for any other type.
            if (state is ZoomState.Button) {
                val button = state.button as InRideZoomButtonUIModel
                val newZoomState = handleZoom(button, rideDetailsState.value, mapElements.value)
                if (newZoomState != null) {
                    zoomMutableState.tryEmit(newZoomState)
                }
            }
        }
    }

    /**
     * Used when the heartbeat reports a different ride, so the previous ride's legs are not shown
     * while the new model is built.
     */
    private fun resetRideDetailsState() {
        _rideDetailsState.value = ViewState.Loading()
    }

    override fun onZoomButtonClick(activity: Activity, model: ZoomButtonModel<*>) {
        // Uses the activity-taking overload of handleZoom. A null result leaves the current zoom
        // untouched.
        val newZoomState = handleZoom(activity, model, _rideDetailsState.value, mapElements.value)
        if (newZoomState != null) zoomMutableState.value = newZoomState
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        this@TripDetailsViewModel.isVisible = isVisible
    }

    /**
     * Hiding the zoom while the van is tracked stops handleHeartbeatZoom from re-centring, because
     * it only acts in the None and Button states.
     */
    override fun onMapTouch(motionEvent: MotionEvent?) {
        if (heartBeatManager.isTrackingVan()) {
            zoomMutableState.value = ZoomState.Hidden
        }
    }

    fun getTripDetailsUseCase(): TripDetailsUseCase? = tripDetailsUseCase
    fun setTripDetailsUseCase(useCase: TripDetailsUseCase?) { tripDetailsUseCase = useCase }
    fun getAnalyticsData(): MultiLegAnalyticsData? = analyticsData
    fun setAnalyticsData(data: MultiLegAnalyticsData?) { analyticsData = data }

    fun showRideDetailsDrawer() {
        drawerController.show(DraggableRideDetailsDrawerScreen())
    }

    /**
     * The rider changed the passenger count from the wait-for-ride card: the Via leg shows the new
     * count until the next heartbeat, and the trip details come back.
     */
    fun onPassengerCountChanged() {
        // Only a loaded model is patched. Every Via leg gets the count from
        // concessionPlusOneResponseManager; other legs pass through unchanged. The drawer is shown
        // again either way.
        val state = _rideDetailsState.value
        if (state is ViewState.Success) {
            val passengersCount = concessionPlusOneResponseManager.getPassengersCount()
            val updatedLegs = state.data.items.map { leg ->
                if (leg is TripRouteViaLegUIModel) leg.copy(numOfPassengers = passengersCount) else leg
            }
            _rideDetailsState.value = ViewState.Success(state.data.copy(items = updatedLegs))
        }
        showRideDetailsDrawer()
    }

    fun onPassengerCountChangeCancelled() {
        showRideDetailsDrawer()
    }

    fun hideLoading() {
        _loadingState.value = false
    }

    /**
     * Cancels the last launched load and stops further ticks. A load already past its network call
     * may still publish a result.
     */
    private fun cancelPollingJobs() {
        pollingJob?.cancel()
        pollingTimer.stop()
    }

    /**
     * Clears per-trip state before another trip is shown: polling stops, the ETA bubble data
     * empties and the impression guards reset.
     */
    fun resetState() {
        cancelPollingJobs()
        publicTransportEtaData.value = null
        hasTrackedItinerary = false
        hasTrackedRouteImpression = false
    }

    fun updateZoomVisibility(currentZoom: Float) {
        // Worked case: 12.9f hides the bubble; 13.0f or more shows it.
        showEtaBubble.value = currentZoom >= 13.0f
    }

    /**
     * Needs both a loaded model and built map elements; without either it returns without changing
     * the zoom.
     */
    private fun updateMapZoom() {
        val currentState = _rideDetailsState.value
        if (currentState is ViewState.Success) {
            val tripDetails = currentState.data
            val currentMapElements = mapElements.value ?: return
            val newZoomState = zoomOnFirstStopAndLocation(tripDetails, currentMapElements)
            if (newZoomState != null) {
                zoomMutableState.tryEmit(newZoomState)
            }
        }
    }

    /**
     * Always asks for the PURCHASE_TICKETS stage and passes false as the last argument. Results
     * arrive only through the given listeners.
     */
    fun fetchWebVerification(
        locale: String,
        proposalUUID: String?,
        responseListener: ResponseListener<WebVerificationResponse>,
        errorListener: ErrorListener
    ) {
        webVerificationRepository.requestWebVerification(
            RemoteTicketsStage.PURCHASE_TICKETS,
            locale,
            proposalUUID,
            responseListener,
            errorListener,
            false
        )
    }

    /**
     * Resolves the app locale, then routes a success to onWebVerificationResponse and a failure to
     * onTicketError, carrying the ids through.
     */
    private fun openTicketPurchase(
        requestId: String?,
        proposalUuid: String?,
        scheduledForNow: Boolean
    ) {
        val locale = LocaleUtils.getLocale(getApplication<Application>())
        fetchWebVerification(
            locale,
            proposalUuid,
            ResponseListener { response -> onWebVerificationResponse(requestId, proposalUuid, scheduledForNow, response) },
            ErrorListener { error -> onTicketError(error) }
        )
    }

    private fun onWebVerificationResponse(
        requestId: String?,
        proposalUuid: String?,
        scheduledForNow: Boolean,
        webVerificationResponse: WebVerificationResponse?
    ) {
        // Opens the tickets web page only for a response with a non-empty url. A null response or
        // empty url shows the same error dialog as a failed request, but without an APIError.
        if (webVerificationResponse != null && !webVerificationResponse.url.isNullOrEmpty()) {
            // proposalUuid.toString() turns a missing UUID into the text "null", while the next
            // argument passes the nullable value itself. isCallToAction follows scheduledForNow.
            _navigationEvents.value = TicketsWebNavigationEvent(
                webVerificationResponse,
                AccessFromScreenEnum.Booking,
                requestId,
                proposalUuid.toString(),
                proposalUuid,
                isCallToAction = scheduledForNow
            )
        } else {
            _dialogEvents.value = TicketsErrorDialogRequest(null)
        }
    }

    private fun onTicketError(error: APIError?) {
        logger.error("startTicketsActivity.onError - $error")

        _dialogEvents.value = TicketsErrorDialogRequest(error)
    }

    /**
     * Worked cases: action "BUY_TICKET" logs a click and starts web verification. Any other action
     * with no web or app URL closes the proposals and logs nothing. Otherwise the public-transport
     * log is sent with the leg count, which is 0 when analytics data is missing, and an external
     * link event is posted.
     */
    fun onTicketButtonClicked(button: TripDetailsButtonUIModel, scheduledForNow: Boolean) {
        val riderId = RepositoriesContainer.getInstance().credentialsRepository.riderId
        val data = analyticsData

        // Compares against the exact, case-sensitive action text.
        val isBuyTicket = button.action == "BUY_TICKET"

        if (isBuyTicket) {
            analytics.trackAnalyticsLog(BuyTicketClickAnalyticsEvent(AccessFromScreenEnum.BookRide, riderId))
            openTicketPurchase(data?.requestId, data?.proposalUuid, scheduledForNow)
        } else {
            if (button.webUrl.isNullOrEmpty() && button.appUrl.isNullOrEmpty()) {
                ProposalActionsBus.send("CLOSE_PROPOSALS")
                return
            }

            val legCount = data?.interModalData?.legs?.size ?: 0
            analytics.trackAnalyticsLog(
                PublicTransportBuyTicketAnalyticsLog(
                    true,
                    data?.proposalUuid,
                    legCount,
                    button.title
                )
            )

            _navigationEvents.value = ExternalLinkNavigationEvent(button.appUrl, button.webUrl)
        }
    }

    /**
     * Uses only the first live vehicle entry, or null when the leg has none, and lets the mapper
     * build the bubble data.
     */
    fun onOpenUrlClick(legData: MultiLeg?) {
        val liveVehicleData = legData?.liveVehicleData?.firstOrNull()
        publicTransportEtaData.value = PublicTransportEtaMapper.map(getApplication<Application>(), legData, liveVehicleData)
    }

    /**
     * Sends nothing until setAnalyticsData has supplied data.
     */
    fun logAlternativeLinesSelection(legType: String?, alternativeLines: List<AlternativeLine>) {
        analyticsData?.let { analyticsData ->
            AlternativeLinesSelectedAnalyticsLog(
                analyticsData, legType, localFeatureToggleRepository, rideScheduleRepository, alternativeLines
            ).send()
        }
    }

    fun logAlternativeLinesImpression(legType: String?) {
        analyticsData?.let { analyticsData ->
            AlternativeLinesImpressionAnalyticsLog(analyticsData, legType, localFeatureToggleRepository, rideScheduleRepository).send()
        }
    }

    /**
     * Sends the route impression and the itinerary impression at most once between resetState
     * calls; later calls return at the guard.
     */
    fun trackRouteImpression(
        numberOfLegs: Int,
        legTypes: ArrayList<String>,
        proposalId: Long?,
        proposalUUID: String?,
        proposalPosition: Int?,
        requestId: String?,
        source: String?,
        currentLegStage: Int?,
        currentLegType: String?,
        interModalData: InterModalData?,
        proposalType: String?,
        tripItineraryCta: String?,
        canBuyTicket: Boolean,
        uiModel: TripDetailsUIModel
    ) {
        if (hasTrackedItinerary) {
            return
        }

        AnalyticsManager.getInstance(getApplication<Application>()).trackAnalyticsLog(
            PublicTransportRouteImpressionAnalyticsLog(
                numberOfLegs, legTypes, proposalId, proposalUUID, canBuyTicket
            )
        )

        // Worked case: an ACCEPTED status gives "accepted", lower-cased with Locale.US so the
        // value does not depend on the device locale. With no status, source "proposal" gives
        // "proposal"; any other source gives null.
        val legStage = interModalData?.getRideStatus()?.name?.lowercase(Locale.US)
            ?: if ("proposal" == source) "proposal" else null

        AnalyticsManager.getInstance(getApplication<Application>()).trackAnalyticsLog(
            TripItineraryScreenImpressionAnalyticsLog(
                legStage, requestId, numberOfLegs, legTypes, proposalId, proposalUUID, proposalPosition,
                proposalType, tripItineraryCta, source, currentLegStage, currentLegType,
                uiModel, feedbackRepository.getFeedbackInfo(uiModel)
            )
        )
        // Set only after both logs are sent.
        hasTrackedItinerary = true
    }

    // Moves the live pickup ETA of the current ride onto the VIA leg
    private fun applyPickupEta(
        legs: List<MultiLeg>,
        currentRideDetails: RideDetails,
    ): List<MultiLeg> {
        // Works on a copy so the caller's list is not changed. The first leg whose type,
        // lower-cased with Locale.ROOT, equals the VIA type gets the ETA.
        val legsMutable = legs.toMutableList()
        val viaIndex = legsMutable.indexOfFirst { multiLeg ->
            multiLeg.type?.lowercase(Locale.ROOT) == MultiLegType.VIA.type
        }

        val existingViaLeg = legsMutable[viaIndex]
        val existingPickup = existingViaLeg.pickupTime
        val etaTime = currentRideDetails.getRideInfo().pickup?.etaTime

        // The ETA goes through Double to Long, so any fraction is truncated. Without an existing
        // pickup time there is nothing to copy into, and the pickup stays null.
        val updatedPickup = if (etaTime != null) {
            existingPickup?.copy(etaTime.toDouble().toLong()) ?: existingPickup
        } else {
            existingPickup
        }

        legsMutable[viaIndex] = existingViaLeg.copy(pickupTime = updatedPickup)
        return legsMutable
    }

    /**
     * Only Via legs are rebuilt from the live ride; other legs keep their order and content. The
     * ride id falls back to the model's previous id when the ride details have none.
     */
    private fun applyRideDetailsToLegs(
        tripRouteUIModel: TripDetailsUIModel,
        currentRideDetails: RideDetails,
        rideStatus: RideStatus?,
        rideSupplier: RideSupplier?
    ): TripDetailsUIModel {
        val updatedLegs: MutableList<TripRouteLegUIModel> = mutableListOf()

        tripRouteUIModel.items.forEach {
            val updatedLeg = when (it) {
                is TripRouteViaLegUIModel -> tripRouteMapper.updateViaLeg(it, currentRideDetails, rideStatus, rideSupplier, localFeatureToggleRepository)
                else -> it
            }
            updatedLegs.add(updatedLeg)
        }

        return tripRouteUIModel.copy(
            items = updatedLegs,
            rideStatus = currentRideDetails.getRideStatus(),
            rideId = currentRideDetails.getRideId() ?: tripRouteUIModel.rideId,
        )
    }

    /**
     * Any Success from another proposal is dropped to Loading first, so its legs are not shown
     * under the new proposal. A matching Success stays on screen until the reload replaces it.
     */
    private suspend fun loadLegs(
        proposalId: String,
        currentRideDetails: RideDetails,
        rideStatus: RideStatus,
        rideSupplier: RideSupplier?,
        shouldShowViaLegArc: Boolean
    ) {
        val state = _rideDetailsState.value
        if (state is ViewState.Success && state.data.proposalId != proposalId) {
            _rideDetailsState.value = ViewState.Loading()
        }

        // The heartbeat is read once before the request, so the van route update and the leg-type
        // update use the same snapshot even if newer heartbeats arrive meanwhile.
        val heartbeat = HeartBeatManagerHolder.getInstance().heartBeatFlow.value

        try {
            // Live ETA is not requested here; only the polling path asks for it.
            val tripRouteUIModel = loadLegsForIntermodalRide(rideStatus, false, { proposalResponse ->
                val legs = proposalResponse.legs
                if (legs != null) {
                    // The van route is refreshed from the heartbeat snapshot, inside the use case
                    // callback, before the UI model is built.
                    heartbeat?.let { viewModelScope.launch { vanRouteRepository.updateRouteIfNeeded(it) } }
                }
            }, proposalId)

            val updatedModel = applyRideDetailsToLegs(tripRouteUIModel, currentRideDetails, rideStatus, rideSupplier)

            // The leg types and modes are pushed to the repository only for intermodal rides, so
            // the flag passed below is always true here.
            if (heartbeat?.interModalData != null) {
                multiLegRepository.updateLegs(
                    getLegTypes(updatedModel.items, heartbeat.interModalData != null),
                    getLegModes(updatedModel.items, heartbeat.interModalData != null)
                )
            }

            _rideDetailsState.value = ViewState.Success(updatedModel)
        } catch (exception: Exception) {
            // Failures are logged only. The state keeps its previous value, which may be the
            // Loading set above.
            ExceptionHandlerWrapper.getInstance().logException(exception)
        }
    }

    private suspend fun loadLegsForIntermodalRide(
        rideStatus: RideStatus,
        requestLiveEta: Boolean,
        callback: (MultilegProposalResponse) -> Unit,
        proposalId: String
    ): TripDetailsUIModel {
        // The loading flag is raised only for ACCEPTED rides, and only when the use case calls
        // onStart.
        var onStart: (() -> Unit)? = null
        if (rideStatus == RideStatus.ACCEPTED) {
            onStart = { _loadingState.value = true }
        }
        return multilegUseCase.execute(
            GetTripRouteDetailsFromMultiLegApi.Params(
                getApplication<Application>(),
                proposalId,
                null,
                rideStatus,
                requestLiveEta,
                onStart,
                callback
            )
        )
    }

    /**
     * Returns the launched job so a caller can cancel it. Observers are optional, and each one is
     * only called when given.
     */
    fun loadLegsWithLegacyUiSupport(
        context: Context,
        proposalId: String,
        proposalType: String?,
        legacyActivityObserver: Observer<Pair<MultilegProposalResponse, TripDetailsUIModel>>?,
        legacyProgressObserver: Observer<Boolean>?,
        legacyErrorObserver: Observer<Exception>?,
        rideStatus: RideStatus?,
        requestLiveEta: Boolean,
        shouldShowLoading: Boolean,
        showImLateOption: Boolean
    ): Job {
        return viewModelScope.launch {
            // Progress is reported only when shouldShowLoading is set, and the finally block
            // reports false on every exit path, so a failed request does not leave a spinner up.
            if (shouldShowLoading) {
                legacyProgressObserver?.onChanged(true)
            }
            try {
                val result = legacyMultilegUseCase.execute(context, proposalId, proposalType, rideStatus, requestLiveEta)
                if (showImLateOption) {
                    imLateState.value = imLateDataObjectMapper.map(result.first)
                }
                // The new state is published before the legacy observer hears of it, so both see
                // the same model.
                _rideDetailsState.value = ViewState.Success(result.second)
                legacyActivityObserver?.onChanged(result)
            } catch (exception: Exception) {
                ExceptionHandlerWrapper.getInstance().logException(exception)
                // Failures go to the logger and the error observer; the state flow keeps its
                // previous value.
                legacyErrorObserver?.onChanged(exception)
            } finally {
                if (shouldShowLoading) {
                    legacyProgressObserver?.onChanged(false)
                }
            }
        }
    }

    /**
     * Each timer tick starts a load with live ETA, no ride status and no progress or error
     * observers. Only the last tick's job is kept in pollingJob.
     */
    fun startPollingData(
        context: Context,
        proposalId: String,
        proposalType: String?,
        legacyActivityObserver: Observer<Pair<MultilegProposalResponse, TripDetailsUIModel>>? = null,
        showImLateOption: Boolean
    ) {
        pollingTimer.start {
            pollingJob = loadLegsWithLegacyUiSupport(
                context = context,
                proposalId = proposalId,
                proposalType = proposalType,
                legacyActivityObserver = legacyActivityObserver,
                legacyProgressObserver = null,
                legacyErrorObserver = null,
                rideStatus = null,
                requestLiveEta = true,
                shouldShowLoading = false,
                showImLateOption = showImLateOption
            )
        }
    }

    /**
     * A null proposal id sends nothing, and the observer is never called. The default observer
     * ignores the response.
     */
    fun sendHeartbeat(proposalId: Long?, responseObserver: Observer<HeartBeatResponse> = Observer { }) {
        if (proposalId != null) {
            heartBeatManager.sendHeartBeat(
                proposalId,
                false,
                RequestFailureInvestigation(TripDetailsViewModel::class.java, "sendHeartBeat"),
                ResponseListener<HeartBeatResponse> { heartBeatResponse ->
                    responseObserver.onChanged(heartBeatResponse)
                }
            )
        }
    }

    private fun handleRideHeartbeat(rideHeartbeatResponse: HeartBeatResponse?) {
        // An active ride rebuilds the model from the heartbeat's ride details. An ended ride marks
        // the shown model finished.
        if (heartBeatManager.isInRide() || heartBeatManager.isWaitingForPickup()) {
            rideHeartbeatResponse?.let {
                // A different ride first drops to Loading so the last ride's legs are not shown.
                if (!heartBeatManager.isSameRide()) {
                    resetRideDetailsState()
                }
                showRideDetailsDrawer()
                // Boarded rides use the boarded mapping; rides waiting for pickup use the wait
                // mapping without a supplier.
                it.currentRideDetails?.let { rideDetails ->
                    if (heartBeatManager.isInRide()) updateBoarded(rideDetails) else updateWaitForRide(rideDetails, null)
                }
            }
        } else if (heartBeatManager.isRideEnded()) {
            // A finished ride's details stay, with its End ride, until the map's reset after the ride.
            val finished = heartBeatManager.rideStatus == RideStatus.FINISHED ||
                (_rideDetailsState.value as? ViewState.Success)?.data?.rideStatus == RideStatus.FINISHED
            // Runs for any ended ride, including one where finished is false. The drawer is closed
            // only in that case.
            updateFinished()
            if (!finished) drawerController.show(DrawerScreen.None)
        }
    }

    /**
     * Mapping failures are logged and published as Error, which registerStateLogging records.
     */
    private fun updateBoarded(rideDetails: RideDetails): Job {
        return viewModelScope.launch {
            try {
                val updatedModel = tripRouteMapper.mapBoardedRide(rideDetails)
                _rideDetailsState.value = ViewState.Success(updatedModel)
            } catch (exception: Exception) {
                ExceptionHandlerWrapper.getInstance().logException(exception)
                _rideDetailsState.value = ViewState.Error(exception)
            }
        }
    }

    /**
     * Changes only a loaded model. Every Via leg and the model itself become FINISHED, and the leg
     * types and modes are stored before the state is published.
     */
    private fun updateFinished(): Job {
        return viewModelScope.launch {
            val currentState = _rideDetailsState.value
            if (currentState is ViewState.Success) {
                val updatedLegs = currentState.data.items
                    .map { leg ->
                        if (leg is TripRouteViaLegUIModel) {
                            leg.copy(rideStatus = RideStatus.FINISHED)
                        } else {
                            leg
                        }
                    }
                val updatedModel = currentState.data.copy(
                    items = updatedLegs,
                    rideStatus = RideStatus.FINISHED,
                )
                // The finished trip's legs are known, so its rating can be offered (FeedbackViewModel).
                multiLegRepository.updateLegs(getLegTypes(updatedModel.items, true), getLegModes(updatedModel.items, true))
                _rideDetailsState.value = ViewState.Success(updatedModel)
            }
        }
    }

    /**
     * Same success and error handling as updateBoarded, but with the wait-for-ride mapping and an
     * optional supplier.
     */
    fun updateWaitForRide(
        rideDetails: RideDetails,
        rideSupplier: RideSupplier?,
    ): Job {
        return viewModelScope.launch {
            try {
                val updatedModel = tripRouteMapper.mapWaitForRide(
                    rideDetails,
                    rideSupplier,
                    localFeatureToggleRepository,
                )
                _rideDetailsState.value = ViewState.Success(updatedModel)
            } catch (exception: Exception) {
                ExceptionHandlerWrapper.getInstance().logException(exception)
                _rideDetailsState.value = ViewState.Error(exception)
            }
        }
    }

    /**
     * Progress goes true before the call and false in the finally block, whether the call succeeds
     * or fails. Without an error observer, a failure is silently dropped.
     */
    fun cancelRide(
        rideId: Long,
        cancellationReasonText: String?,
        context: Context,
        progressObserver: Observer<Boolean>,
        observer: Observer<CancelPrescheduledRecurringSeriesRideResponse>,
        errorObserver: Observer<Exception>?
    ): Job {
        return viewModelScope.launch {
            progressObserver.onChanged(true)
            try {
                val response = multiLegRepository.cancelRide(context, rideId, cancellationReasonText)
                observer.onChanged(response)
            } catch (exception: Exception) {
                errorObserver?.onChanged(exception)
            } finally {
                progressObserver.onChanged(false)
            }
        }
    }

    /**
     * Asks the server what cancelling [rideId] costs and hands its answer on; none when asking fails.
     */
    fun requestCancellationDetails(rideId: Long, onDetails: (GetCancellationDetailsResponse?) -> Unit): Job {
        // Only an APIError is turned into null; any other exception is not caught here.
        return viewModelScope.launch {
            onDetails(try { multiLegRepository.getCancellationDetails(rideId) } catch (e: APIError) { null })
        }
    }

    fun cancelSingleRide(
        rideId: Long,
        activity: FragmentActivity,
        data: GetCancellationDetailsResponse?,
        cancellationSource: CancellationSource
    ) {
        // A rider-late cancellation skips the reason picker and always uses the fixed rider-late
        // reason model.
        if (cancellationSource is RiderLateCancellationSource) {
            showCancellationDialog(
                activity,
                rideId,
                data,
                cancellationSource,
                CancellationReasonModel(
                    reasonId = "InterModal_2nd_leg_Rider_is_late",
                    publicReasonText = "InterModal_2nd_leg_Rider_is_late"
                )
            )
            return
        }

        // With reasons turned off the confirmation opens at once with no reason. Otherwise the
        // picker opens first and passes the chosen reason on. Dismissing the picker, or an error
        // in it, ends the flow without cancelling.
        if (!isCancellationReasonsEnableUseCase()) {
            showCancellationDialog(activity, rideId, data, cancellationSource, null)
        } else {
            val dialog = CancellationReasonSelectionDialog(
                activity,
                cancelReasonType = CancelReasonType.LiveRide,
                onDetailsSelected = { reason ->
                    showCancellationDialog(activity, rideId, data, cancellationSource, reason)
                },
                onDismiss = {},
                onError = {}
            )
            dialogManager.showDialogFragment(activity, dialog, true)
        }
    }

    private fun showCancellationDialog(
        activity: FragmentActivity,
        rideId: Long,
        data: GetCancellationDetailsResponse?,
        cancellationSource: CancellationSource,
        cancellationReasonModel: CancellationReasonModel?,
    ) {
        // Both values are null when no cancellation details were loaded.
        val cancellationFee = data?.getCancellation()?.getCancellationFee()
        val feeExplanation = data?.getCancellation()?.getFeeExplanation()
        // The analytics log and the bus event are sent when the dialog is shown, before the rider
        // confirms, so they also count dialogs that end in dismissal.
        val cancelRideAnalyticsLog = CancelRideAnalyticsLog(
            CancelRideScreen.TripDetails,
            rideId.toString(),
            heartBeatManager.rideStatus,
            CancelRideAnalyticsLog.RideWindowStart.Future,
            vanRouteRepository.isRouteShown,
            vanRouteRepository.isVanShown(),
            cancellationFee,
            feeExplanation
        )
        cancelRideAnalyticsLog.send()

        ViaRiderApplication.getInstance().getEventBus().post(
            CancellationDialogShownEvent(
                cancellationFee, feeExplanation, cancellationSource
            )
        )

        // Confirming cancels with the reason's public text, or null when there is none. Progress
        // and success are ignored, and any error is only logged.
        val dialog = CancellationDialog(
            activity,
            fee = cancellationFee,
            onCancelRide = {
                cancelRide(rideId, cancellationReasonModel?.publicReasonText, activity, Observer { }, Observer { },
                    Observer { exception -> ExceptionHandlerWrapper.getInstance().logException(exception) })
            },
            onDismiss = {}
        )
        dialogManager.showDialog(dialog)
    }
}
