/*
 * Drives the rider's idle booking screen from a state machine typed on IdleState. It reacts to
 * each state change by posting string-keyed view actions for the view to carry out, such as camera
 * moves, bottom-view switches, hiding the keyboard and finishing the activity. Camera moves carry
 * finished and canceled event builders in a MapCameraUpdatePayload. Dialog states are mapped to
 * positive and negative exit events. Activity results for request codes 15 and 5 become
 * state-machine events. The shared visibilityLiveData is recomputed from drawer state, current
 * state, location services, permissions and the distance between GPS and map positions.
 */
package via.rider.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import via.rider.account.data_manager.AccountManager
import via.rider.components.components.AddressBottomView
import via.rider.components.components.timetable.PublicTransportTimetableBottomView
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.map.MapElements
import via.rider.features.poi.repository.GetPoiMarkerModelsUseCase
import via.rider.features.service_area.model.ServicePolygon
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule
import via.rider.features.service_area.usecase.ServicePolygonUseCase
import via.rider.features.zoom_button.model.ZoomButtonModel
import via.rider.features.zoom_button.model.ZoomState
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.HeartBeatStatus
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.network.ApiCallResult
import via.rider.frontend.response.GetAccountResponse
import via.rider.infra.frontend.error.APIError
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.LocationUtils
import via.rider.infra.utils.ObjectUtils
import via.rider.managers.HeartBeatManager
import via.rider.model.SerializableFavorite
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.entities.PoiEntity
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.AnimatedVisibility
import via.rider.statemachine.analytics.states.prescheduling.PreschedulingAnalytics
import via.rider.statemachine.events.AuthErrorEvent
import via.rider.statemachine.events.idle.AddedFavoriteFinishedEvent
import via.rider.statemachine.events.idle.ClickIdleChangePlusOneTypesDoneEvent
import via.rider.statemachine.events.idle.ClickIdleEnableLocationServicesDialogNegativeEvent
import via.rider.statemachine.events.idle.ClickIdleEnableLocationServicesDialogPositiveEvent
import via.rider.statemachine.events.idle.ClickRefreshEmailVerificationFinishedEvent
import via.rider.statemachine.events.idle.DestinationIsReadyForProposalEvent
import via.rider.statemachine.events.idle.PoiSelectedEvent
import via.rider.statemachine.events.idle.ShowOriginManualSelectionBeforeProposalEvent
import via.rider.statemachine.events.map.ClickDismissPoiSelectionAnimationFinishedEvent
import via.rider.statemachine.events.map.ClickMapMarkerAnimationCanceledEvent
import via.rider.statemachine.events.map.ClickMapMarkerAnimationFinishedEvent
import via.rider.statemachine.events.map.ClickShowLineDetailsEvent
import via.rider.statemachine.events.map.MapMoveCanceledEvent
import via.rider.statemachine.events.map.MapMoveFinishedEvent
import via.rider.statemachine.events.proposal.preschedule.ClickExitAppDialogNegativeEvent
import via.rider.statemachine.events.proposal.preschedule.ClickExitAppDialogPositiveEvent
import via.rider.statemachine.events.proposal.preschedule.error.ClickHomeTimeslotsErrorDialogOkEvent
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.payload.MapMarkerType
import via.rider.statemachine.payload.MarkerClickPayload
import via.rider.statemachine.payload.PublicTransportTimeTableSelectionPayload
import via.rider.statemachine.states.idle.HomeTimeslotsErrorDialogState
import via.rider.statemachine.states.idle.IdleChangePlusOneTypesErrorDialogState
import via.rider.statemachine.states.idle.IdleEnableLocationServicesDialogState
import via.rider.statemachine.states.idle.IdleExitAppDialogState
import via.rider.statemachine.states.idle.IdleExitAppState
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.map.DestinationMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.OriginMapReadyAndMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMapMovingState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginCurrentLocationState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginFavoriteMarkerState
import via.rider.statemachine.states.idle.map.SetDestinationMovingToOriginPoiMarkerState
import via.rider.statemachine.states.idle.map.SetOnMapDestinationMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOnMapOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOriginMapMovingState
import via.rider.statemachine.states.idle.map.SetOriginMovingToCurrentLocationState
import via.rider.statemachine.states.idle.map.SetOriginMovingToFavoriteMarkerState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.DestinationPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginOnMapPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiMarkerSelectedState
import via.rider.statemachine.states.idle.poi.OriginPoiPublicTransportWithTimetableSelectedState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedDestinationAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.MapMovingToSelectedOriginAddressSuggestionState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginMapMovingState
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState
import via.rider.statemachine.states.interfaces.IdlePublicTransportationLineDetailsInterface
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface
import via.rider.statemachine.states.interfaces.MapMovingStateInterface
import via.rider.statemachine.states.interfaces.MapMovingToManualSelectionStateInterface
import via.rider.statemachine.states.interfaces.MapMovingToPoiStateInterface
import via.rider.statemachine.states.interfaces.MovingToFavoriteMarkerInterface
import via.rider.statemachine.states.interfaces.RefreshEmailVerificationStateInterface
import via.rider.statemachine.states.interfaces.SetOnMapInterface
import via.rider.statemachine.viewaction.ActivityResultAction
import via.rider.statemachine.viewaction.BottomHeightViewAction
import via.rider.statemachine.viewaction.MapCameraUpdatePayload
import via.rider.util.ApiErrorCallback
import via.rider.util.CitySynchronizer
import via.rider.util.LastKnownLocationProvider
import via.rider.util.LatLngUtils
import via.rider.util.PermissionHelper
import via.smvvm.ViewAction
import via.smvvm.ViewModelEventHandler
import via.statemachine.Event
import via.statemachine.State
import via.statemachine.analytics.AnalyticsContext
import via.statemachine.interfaces.SpecificStateChangeListener
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * View model for the idle states. Besides the state machine base, it serves as the map's callback
 * provider: map elements come from the POI marker use case obtained in the field below, and the
 * zoom state comes from a local flow.
 */
class IdleViewModel(application: Application) :
    ViaRiderStateMachineViewModel<IdleState<*>>(application),
    ViewModelEventHandler, MapCallbackProvider {

    private var inForeground: Boolean = false
    /**
     * Called in onStateChanged with the origin coordinates when a SetOriginState or
     * SetDestinationState payload is ready for proposal. A non-null polygon there routes to manual
     * origin selection unless the origin was already picked manually.
     */
    private val servicePolygonUseCase = ServicePolygonUseCase(
        PolygonsUpdateDelegateModule.PermittedPolygonsProvider.get()
    )

    /**
     * Starts as VISIBLE, but updateVisibility only ever writes ANIMATE_VISIBLE or
     * ANIMATE_INVISIBLE, so the first updateVisibility call always replaces the initial value.
     */
    private var visibilityLiveData = MutableLiveData<AnimatedVisibility>(AnimatedVisibility.VISIBLE)

    /**
     * While the drawer is open, updateVisibility forces ANIMATE_INVISIBLE. Its open-state flow is
     * collected in init so that each emission recomputes visibility.
     */
    private val drawerStateHolder: DrawerRouter = DrawerEntryPoint.drawerOf(application)
    /**
     * A val with no initializer, so it must be assigned in init.
     */
    private val featureToggleRepository: LocalFeatureToggleRepository

    /**
     * Passes the timetable interface, a lambda giving ANIMATE_VISIBLE, and ANIMATE_INVISIBLE as
     * the fallback to ifInterfaceReturnOrElse. Each computed value is logged.
     */
    val publicTransportationTimetableVisibility: AnimatedVisibility
        get() = ifInterfaceReturnOrElse(
            IdlePublicTransportationTimetableInterface::class.java,
            { AnimatedVisibility.ANIMATE_VISIBLE },
            AnimatedVisibility.ANIMATE_INVISIBLE
        ).also { logger.debug("getPublicTransportationTimetableVisibility $it") }

    /**
     * Returns View.VISIBLE only when three conditions all hold. The current state's exact class is
     * one of nine set-origin or set-destination classes. The concession toggle has an id and
     * showOnMap set. No ride in the last heartbeat blocks it. Subclasses of those nine classes do
     * not match, because the check uses class equality rather than is.
     */
    val ticketToggleButtonVisibility: Int
        get() {
            // With no current state, cls is null and the result stays View.GONE.
            val cls = getCurrentState()?.javaClass
            var res = View.GONE
            if (cls != null
                && (cls == SetOriginState::class.java || cls == SetDestinationState::class.java || cls == SetOnMapOriginState::class.java || cls == SetOnMapDestinationState::class.java || cls == SetOnMapDestinationMapMovingState::class.java || cls == SetOnMapOriginMapMovingState::class.java || cls == SetOriginMapMovingState::class.java || cls == SetDestinationMapMovingState::class.java || cls == SetOnMapDestinationAfterOriginSetState::class.java)
            ) {
                // A null appConfigurationMap short-circuits the safe call to null, which keeps the
                // button hidden.
                val concessionToggle = ObjectUtils.resolveOrNull {
                    getRepositoriesContainer().riderConfigurationRepository.appConfigurationMap?.concessionToggle
                }
                // The comparison true == showOnMap treats a null showOnMap as false. A toggle
                // without a concessionId is treated as unavailable, whatever its showOnMap value.
                var isConcessionRideAvailable =
                    if (concessionToggle != null && concessionToggle.concessionId != null) {
                        true == concessionToggle.showOnMap
                    } else {
                        false
                    }

                if (isConcessionRideAvailable) {
                    // If no heartbeat response has arrived yet, the decision rests on
                    // configuration alone. For example, rideDetails with a non-pending status but
                    // a pendingRideStatus of SEARCHING_FOR_DRIVER still shows the button.
                    val heartbeatResponse = HeartBeatManager.getInstance().lastHeartBeatResponse
                    if (heartbeatResponse != null) {
                        val rideDetails = heartbeatResponse.currentRideDetails
                        val pendingRideStatus = heartbeatResponse.pendingRideStatus
                        val heartBeatStatus = ObjectUtils.resolveOrNull { rideDetails?.status }
                        // An active ride hides the ticket button unless it is still waiting for a driver
                        isConcessionRideAvailable = rideDetails == null || HeartBeatStatus.PENDING_FOR_ASSIGNMENT == heartBeatStatus || RideStatus.SEARCHING_FOR_DRIVER == pendingRideStatus || RideStatus.NO_AVAILABLE_DRIVER == pendingRideStatus
                    }
                }

                if (isConcessionRideAvailable) {
                    res = View.VISIBLE
                }
            }
            logger.debug("getTicketToggleButtonVisibilityByState $res")
            return res
        }

    private val mapEventFlow: Flow<MapElements?>
    private val poiMarkerModelsUseCase: GetPoiMarkerModelsUseCase = GetPoiMarkerModelsUseCase.getInstance()
    /**
     * An empty flow builder: collectors of zoomState receive no values and the flow completes at
     * once.
     */
    private val zoomStateFlow: Flow<ZoomState> = flow { }

    /**
     * Both vals are assigned here before any collection starts. Each drawer-open emission calls
     * updateVisibility with null locations. computeMapVisibility then falls back to the last known
     * location and the current state's map location. The collector lives in viewModelScope and
     * ends when that scope is cancelled.
     */
    init {
        this.mapEventFlow = poiMarkerModelsUseCase.mapElements
        this.featureToggleRepository =
            RepositoriesContainer.getInstance().featureToggleRepository
        viewModelScope.launch {
            drawerStateHolder.observeDrawerOpen().collect { updateVisibility(null, null) }
        }
    }

    /**
     * Only stores the flag.
     */
    override fun setInForeground(inForeground: Boolean) {
        this.inForeground = inForeground
    }

    /**
     * Fetches the account on the IO dispatcher and stores it through AccountManager back on Main.
     * Both success and any exception end with ClickRefreshEmailVerificationFinishedEvent, so the
     * refresh state gets its finishing event whether or not the account was stored.
     */
    private fun callGetAccount() {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val response =
                    withContext(Dispatchers.IO) { getAccountResponse() }
                val result: GetAccountResponse = response.result
                AccountManager.get().setAccount(result)
                sendEvent(ClickRefreshEmailVerificationFinishedEvent::class.java)
            } catch (e: Exception) {
                sendEvent(ClickRefreshEmailVerificationFinishedEvent::class.java)
            }
        }
    }

    /**
     * Suspends on the account repository. callGetAccount runs it inside
     * withContext(Dispatchers.IO).
     */
    private suspend fun getAccountResponse(): ApiCallResult<GetAccountResponse> {
        return RepositoriesContainer.getInstance().accountRepository.getAccount()
    }

    /**
     * Returns true only when the two points are more than 5 metres apart; Location.distanceTo
     * measures in metres. A null map location gives false. A null GPS location falls back to 5,
     * which is not above the threshold, so it also gives false. For example, 5.0 m gives false and
     * 5.1 m gives true.
     */
    private fun isLocationChangedSignificantly(
        gpsLocation: Location?,
        currentMapLocation: Location?
    ): Boolean {
        if (currentMapLocation == null) {
            return false
        }
        val distance = gpsLocation?.distanceTo(currentMapLocation) ?: 5f

        return distance > 5f
    }

    /**
     * Matches on the exact dialog class. The location-services dialog also posts a start_activity
     * action with the system location-settings intent and request code 19 before returning its
     * event. Any other state, including the two edit-address states listed among the dialog
     * classes, gets null.
     */
    override fun getPositiveExitEventClass(fromState: State<*>): Class<out Event<*>>? {
        if (fromState.javaClass == IdleExitAppDialogState::class.java) {
            return ClickExitAppDialogPositiveEvent::class.java
        } else if (fromState.javaClass == IdleChangePlusOneTypesErrorDialogState::class.java) {
            return ClickIdleChangePlusOneTypesDoneEvent::class.java
        } else if (fromState.javaClass == IdleEnableLocationServicesDialogState::class.java) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            postViewAction(
                ViewAction("start_activity", ActivityResultAction(intent, 19)))
            return ClickIdleEnableLocationServicesDialogPositiveEvent::class.java
        } else if (fromState.javaClass == HomeTimeslotsErrorDialogState::class.java) {
            return ClickHomeTimeslotsErrorDialogOkEvent::class.java
        }
        return null
    }

    /**
     * isNotMapState is true when the current state implements neither SetOnMapInterface nor
     * MapMovingStateInterface. The fixed height is posted with isUpdateTransition set to true.
     */
    fun updateFixedHeight(fixedHeight: Int) {
        val isNotMapState =
            !ObjectUtils.isInstanceOfAny(getCurrentState(), SetOnMapInterface::class.java, MapMovingStateInterface::class.java)
        postViewAction(
            ViewAction(
                "calculate_height_view_action",
                BottomHeightViewAction(
                    fixedHeight,
                    isNotMapState,
                    isUpdateTransition = true
                )
            )
        )
    }


    /**
     * Six state classes treated as dialogs. Neither exit-event mapper in this class returns an
     * event for the two edit-address states.
     */
    override fun getDialogStateClasses(): List<Class<*>> {
        return listOf(
            IdleExitAppDialogState::class.java,
            IdleChangePlusOneTypesErrorDialogState::class.java,
            IdleEnableLocationServicesDialogState::class.java,
            HomeTimeslotsErrorDialogState::class.java,
            EditOriginAddressState::class.java,
            EditDestinationAddressState::class.java
        )
    }

    /**
     * The timetable error dialog's negative path first posts a back-button action, then returns
     * the same OK event as its positive path. The plus-one types error dialog has no negative
     * event here, so it gets null.
     */
    override fun getNegativeExitEventClass(fromState: State<*>): Class<out Event<*>>? {
        if (fromState.javaClass == IdleExitAppDialogState::class.java) {
            return ClickExitAppDialogNegativeEvent::class.java
        } else if (fromState.javaClass == IdleEnableLocationServicesDialogState::class.java) {
            return ClickIdleEnableLocationServicesDialogNegativeEvent::class.java
        } else if (fromState.javaClass == HomeTimeslotsErrorDialogState::class.java) {
            postViewAction(ViewAction("activity_back_button_click_action", Any()))
            return ClickHomeTimeslotsErrorDialogOkEvent::class.java
        }
        return null
    }

    /**
     * Returns the mutable instance itself, so observers see exactly the values that
     * updateVisibility writes.
     */
    fun getVisibilityLiveData(): MutableLiveData<AnimatedVisibility> {
        return visibilityLiveData
    }

    /**
     * Shows the element only while the state is one of the two map-moving states, and only if
     * location services are off, the location permission is missing, or GPS and map positions
     * differ by more than 5 m. For example, with services on and permission granted in
     * SetOriginMapMovingState, a 3 m gap gives ANIMATE_INVISIBLE and a 50 m gap gives
     * ANIMATE_VISIBLE.
     */
    private fun computeMapVisibility(
        gpsLocation: Location?,
        oldMapLocation: ViaLatLng?
    ): AnimatedVisibility {
        // A null GPS argument, as from the drawer collector, falls back to the last known
        // location.
        val location = gpsLocation ?: LastKnownLocationProvider.getInstance().getLastKnownLocation()
        // Without an explicit map location, the current state's map location is used
        val oldMapLocationL: Location? = if (oldMapLocation != null) {
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = oldMapLocation.lat
                longitude = oldMapLocation.lng
            }
        } else {
            // A missing state or payload yields null here, which makes
            // isLocationChangedSignificantly return false.
            val currentMapLocation = ObjectUtils.resolveOrNull { getCurrentState().statePayload.currentMapLocation }
            if (currentMapLocation != null) {
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = currentMapLocation.lat
                    longitude = currentMapLocation.lng
                }
            } else null
        }
        val context = getApplication<Application>().baseContext
        val isGpsEnabled = LocationUtils.isLocationServicesEnabled(context)
        val locationPermissionGranted = PermissionHelper.hasPermissions(
            context,
            *PermissionHelper.LOCATION_PERMISSIONS
        )
        // When neither a GPS fix nor a last known location exists, the distance term is false.
        // Visibility then depends only on location services, permission and the moving-state
        // check.
        return if ((!isGpsEnabled || !locationPermissionGranted || (location != null && isLocationChangedSignificantly(
                location,
                oldMapLocationL
            ))) && computeMapMovingVisibility() == AnimatedVisibility.ANIMATE_VISIBLE
        ) {
            AnimatedVisibility.ANIMATE_VISIBLE
        } else {
            AnimatedVisibility.ANIMATE_INVISIBLE
        }
    }

    /**
     * Builds the two-class list on each call and hands it to ifAnyStateReturnOrElse, with
     * IdleState as the base type and ANIMATE_INVISIBLE as the fallback.
     */
    fun computeMapMovingVisibility(): AnimatedVisibility {
        val states: MutableList<Class<*>> = ArrayList()
        states.add(SetOriginMapMovingState::class.java)
        states.add(SetDestinationMapMovingState::class.java)
        return ifAnyStateReturnOrElse(
            IdleState::class.java,
            states,
            { AnimatedVisibility.ANIMATE_VISIBLE },
            AnimatedVisibility.ANIMATE_INVISIBLE
        )
    }

    /**
     * The order of checks decides the result. An open drawer wins outright. Next, a state with the
     * line-details interface shows the element. Any other IdleState goes through
     * computeMapVisibility. Everything else hides it. Because LiveData.value is set directly,
     * callers must be on the main thread.
     */
    fun updateVisibility(currentGpsLocation: Location?, currentMapLocation: ViaLatLng?) {
        if (drawerStateHolder.isDrawerOpen()) {
            visibilityLiveData.value = AnimatedVisibility.ANIMATE_INVISIBLE
            return
        }
        val newVisibility = ifInterfaceReturnOrElse(
            IdlePublicTransportationLineDetailsInterface::class.java,
            { AnimatedVisibility.ANIMATE_VISIBLE },
            ifStateReturnOrElse(
                IdleState::class.java,
                {
                    computeMapVisibility(
                        currentGpsLocation, currentMapLocation
                    )
                },
                AnimatedVisibility.ANIMATE_INVISIBLE
            )
        )
        // Enum constants are singletons, so the identity check equals value equality. Skipping
        // equal values avoids notifying observers with an unchanged visibility.
        if (newVisibility !== visibilityLiveData.value) {
            visibilityLiveData.value = newVisibility
        }
    }

    /**
     * A null zoom defaults to 17. The finished and canceled event builders both carry
     * cameraPosition, which holds the target and the chosen zoom, so the state machine receives
     * the resolved position whichever way the move ends.
     */
    fun moveCameraTo(targetLocation: LatLng, targetZoomLevel: Float?) {
        val zoomLevel = targetZoomLevel ?: 17.0f
        val cameraPosition = CameraPosition.Builder().target(targetLocation).zoom(zoomLevel)
            .build()
        postViewAction(ViewAction(
                "map_camera_update_action", MapCameraUpdatePayload(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder().target(targetLocation)
                            .zoom(17.0f).build()
                    ), ViaLatLng(targetLocation),
                    Event.Builder(MapMoveFinishedEvent::class.java).setPayload(cameraPosition),
                    Event.Builder(MapMoveCanceledEvent::class.java).setPayload(cameraPosition)
                )
            )
        )
    }

    /**
     * Stores the callback on the POI marker use case, the same object whose mapElements flow this
     * class exposes.
     */
    fun setMapCallback(mapCallback: MapCallbackProvider.MapCallback) {
        poiMarkerModelsUseCase.mapCallback = mapCallback
    }

    /**
     * In a SetOriginState, or any subclass since is is used, only PoiSelectedEvent is dispatched
     * with the POI and the timestamps are ignored. Otherwise it logs timetable analytics and sends
     * DestinationIsReadyForProposalEvent with the adjusted time and the POI.
     */
    fun onTimetableSelected(
        fromTimestampInMillis: Long?,
        toTimestampInMillis: Long?,
        poiEntity: PoiEntity?
    ) {
        if (getCurrentState() is SetOriginState) {
            getStateMachine()
                .dispatch(Event.Builder(PoiSelectedEvent::class.java).setPayload(poiEntity))
        } else {

            // Absent timestamps become -1, which later selects the manual branch and a null ride
            // time.
            val rideTimestamp = fromTimestampInMillis ?: -1L
            val rideTimestampEnd = toTimestampInMillis ?: -1L
            val walkingTimeToWlp = poiEntity?.walkingTimeToWlp ?: 0L

            val params = HashMap<String, String>()
            // The value is departure_option only for a positive start time. from_ts and to_ts are
            // logged as -1 when absent.
            params["timetable_usage"] = if (rideTimestamp > 0L) "departure_option" else "manual"
            params["from_ts"] = rideTimestamp.toString()
            params["to_ts"] = rideTimestampEnd.toString()
            AnalyticsContext.getInstance()
                .addParametersToLog(PreschedulingAnalytics::class.java, params)


            // Subtracts the walking time, given in seconds, from the millisecond start. For
            // example, 1,000,000 ms with 120 s of walking gives 1,000,000 - 120,000 = 880,000 ms.
            // A non-positive start gives null.
            val rideOrDepartureTime =
                if (rideTimestamp > 0L) rideTimestamp - TimeUnit.SECONDS.toMillis(walkingTimeToWlp) else null

            sendEventWithPayload(
                DestinationIsReadyForProposalEvent::class.java,
                PublicTransportTimeTableSelectionPayload(rideOrDepartureTime, poiEntity)
            )
        }
    }


    /**
     * The request codes that onActivityResult handles below.
     */
    public override fun getActivityRequestCodes(): List<Int> {
        return listOf(15, 5)
    }

    /**
     * Calls super first and ignores what it returns. Code 5 always sends
     * AddedFavoriteFinishedEvent and returns false, whatever the result code. Code 15 returns true
     * only on RESULT_OK. Any other code returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            5 -> {
                sendEvent(AddedFavoriteFinishedEvent::class.java)
                return false
            }

            15 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Mirrors onTimetableSelected, except that the POI comes from the state
                    // payload rather than from an argument.
                    if (getCurrentState() is SetOriginState) {
                        val originPoiEntity: PoiEntity? =
                            getCurrentState().payload.originPoiEntity
                        getStateMachine()
                            .dispatch(
                                Event.Builder(PoiSelectedEvent::class.java).setPayload(originPoiEntity)
                            )
                    } else {
                        // A null intent or a missing extra yields -1, giving manual usage and a
                        // null ride time, as in onTimetableSelected.
                        val rideOrDepartureTimestamp =
                            data?.getLongExtra("public_transport_ride_timestamp", -1L) ?: -1L
                        val rideEndTimestamp =
                            data?.getLongExtra("public_transport_ride_end_timestamp", -1L) ?: -1L
                        val walkingTimeToWlp =
                            data?.getLongExtra("walking_time_to_wlp", 0L) ?: 0L


                        val params = HashMap<String, String>()
                        params["timetable_usage"] =
                            if (rideOrDepartureTimestamp > 0L) "departure_option" else "manual"
                        params["from_ts"] = rideOrDepartureTimestamp.toString()
                        params["to_ts"] = rideEndTimestamp.toString()

                        AnalyticsContext.getInstance()
                            .addParametersToLog(PreschedulingAnalytics::class.java, params)

                        // Same arithmetic as in onTimetableSelected, but with the walking time
                        // read from the intent extra in seconds.
                        val rideOrDepartureTime = if (rideOrDepartureTimestamp > 0L) rideOrDepartureTimestamp - TimeUnit.SECONDS.toMillis(walkingTimeToWlp) else null

                        // The destination POI is taken from the current payload because the result
                        // intent carries only timestamps and walking time.
                        val destinationPoiEntity: PoiEntity? =
                            getCurrentState().payload.destinationPoiEntity
                        sendEventWithPayload(
                            DestinationIsReadyForProposalEvent::class.java,
                            PublicTransportTimeTableSelectionPayload(
                                rideOrDepartureTime,
                                destinationPoiEntity
                            )
                        )
                    }
                    return true
                } else {
                    // A canceled timetable screen dismisses the POI selection instead of proposing
                    // a ride.
                    sendEvent(ClickDismissPoiSelectionAnimationFinishedEvent::class.java)
                    return false
                }
            }

            else -> return false
        }
    }

    fun onShowLineDetailsClick() {
        sendEvent(ClickShowLineDetailsEvent::class.java)
    }

    /**
     * Exposes the POI marker use case's flow, captured once in init.
     */
    override val mapElements: Flow<MapElements?> get() {
        return mapEventFlow
    }


    override val zoomState: Flow<ZoomState> get() {
        return zoomStateFlow
    }

    /**
     * Only logs. No zoom action is taken.
     */
    override fun onZoomButtonClick(activity: Activity, model: ZoomButtonModel<*>) {
        logger.debug("onZoomClick called")
    }

    /**
     * After super, an if/else-if chain runs at most one branch, and the first matching condition
     * wins. Most tests use isCurrentState rather than newState. Two blocks then always run: the
     * ready-for-proposal check for the exact SetOriginState and SetDestinationState classes, and
     * the active-persona reload.
     */
    override fun onStateChanged(
        newState: State<*>,
        previousState: State<*>?,
        stateChangeType: SpecificStateChangeListener.StateChangeType
    ) {
        super.onStateChanged(newState, previousState, stateChangeType)

        if (isCurrentState(IdleExitAppState::class.java)) {
            // Entering the exit state asks the view to finish the activity.
            postViewAction(ViewAction("finish_activity"))
        } else if (isCurrentState(OriginMapReadyAndMovingState::class.java) || isCurrentState(
                DestinationMapReadyAndMovingState::class.java
            )
        ) {
            // If the payload or its map location is missing, there is no target and no camera
            // move.
            val googleLatLng =
                ObjectUtils.resolveOrNull { getGoogleLatLngFromState(newState) }
            googleLatLng?.let {
                moveCameraTo(
                    it,
                    (newState.payload as IdleStatePayload).cameraZoomLevel
                )
            }
        } else if (isCurrentState(SetOriginMovingToCurrentLocationState::class.java) ||
            isCurrentState(
                SetDestinationMovingToCurrentLocationState::class.java
            ) ||
            isCurrentState(
                SetDestinationMovingToOriginCurrentLocationState::class.java
            ) ||
            isCurrentState(
                SetOnMapDestinationMovingToCurrentLocationState::class.java
            ) ||
            isCurrentState(
                SetOnMapOriginMovingToCurrentLocationState::class.java
            ) || isCurrentState(MapMovingToSelectedOriginAddressSuggestionState::class.java) ||
            isCurrentState(
                MapMovingToSelectedDestinationAddressSuggestionState::class.java
            )
        ) {
            // Moves to the state's current map location. The zoom inside the event payloads
            // defaults to 17 when the payload has none. The keyboard is hidden only when a
            // location was found.
            val latLng = ObjectUtils.resolveOrNull {
                getCurrentMapGoogleLatLng(newState)
            }
            if (latLng != null) {
                val cameraPosition: CameraPosition = CameraPosition.Builder()
                    .target(
                        latLng
                    ).zoom(resolveOrElseNonNull({ getMarkerZoomLevel(newState) }, 17.0f))
                    .build()
                postViewAction(
                    ViewAction(
                        "map_camera_update_action", MapCameraUpdatePayload(
                            CameraUpdateFactory.newCameraPosition(
                                CameraPosition.Builder().target(latLng)
                                    .zoom(17.0f).build()
                            ), ViaLatLng(latLng), Event.Builder(MapMoveFinishedEvent::class.java).setPayload(cameraPosition),
                            Event.Builder(MapMoveCanceledEvent::class.java).setPayload(cameraPosition)
                        )
                    )
                )
                postViewAction(ViewAction("set_keyboard_visibility_action", false)
                )
            }
        } else if (isCurrentState(DestinationPoiPublicTransportWithTimetableSelectedState::class.java) ||
            isCurrentState(DestinationOnMapPoiPublicTransportWithTimetableSelectedState::class.java)
        ) {
            // Shows the timetable bottom view and then centres on the destination POI. A null
            // payload zoom becomes 17 inside moveCameraTo.
            postViewAction(ViewAction("show_timetable_bottom_view_action", PublicTransportTimetableBottomView.ViewType.TIME_TABLE)
            )
            val latLng = ObjectUtils.resolveOrNull {
                getDestinationPoiLatLng(newState)
            }
            if (latLng != null) {
                moveCameraTo(latLng, getPoiZoomLevel(newState))
            }
        } else if (isCurrentState(OriginPoiPublicTransportWithTimetableSelectedState::class.java) ||
            isCurrentState(OriginOnMapPoiPublicTransportWithTimetableSelectedState::class.java)
        ) {
            postViewAction(ViewAction("show_timetable_bottom_view_action", PublicTransportTimetableBottomView.ViewType.TIME_TABLE)
            )
            val latLng = ObjectUtils.resolveOrNull {
                getOriginPoiLatLng(newState)
            }
            // Same as the destination branch, but centres on the origin POI.
            if (latLng != null) moveCameraTo(latLng, getPoiZoomLevel(newState))
        } else if (newState is MapMovingToPoiStateInterface && isStateEntered()) {
            val poiEntity =
                ObjectUtils.resolveOrNull { if (newState is SetOriginState || newState is SetDestinationMovingToOriginPoiMarkerState) getOriginPoiEntity(newState) else getDestinationPoiEntity(newState) }
            val poiMapLocation = ObjectUtils.resolveOrNull { getCurrentMapLocationFromState(newState) }
            if (poiMapLocation != null) {
                // The marker payload is typed POI with 0 as its numeric argument. It is attached
                // to both the finished and canceled animation events, so either outcome reports
                // the same POI.
                val m = MarkerClickPayload(MapMarkerType.POI, 0, null, poiEntity, null)
                val cameraPosition = LatLngUtils.toGoogleLatLng(poiMapLocation)?.let {
                    CameraPosition.Builder().target(it)
                        .zoom(resolveOrElseNonNull({ getPoiZoomLevel(newState) }, 17.0f))
                        .build()
                }
                val cameraUpdatePayload = cameraPosition
                    ?.let { CameraUpdateFactory.newCameraPosition(it) }
                    ?.let {
                        MapCameraUpdatePayload(
                            it, poiMapLocation,
                            Event.Builder(ClickMapMarkerAnimationFinishedEvent::class.java).setPayload(m),
                            Event.Builder(ClickMapMarkerAnimationCanceledEvent::class.java).setPayload(m)
                        )
                    }
                postViewAction(ViewAction("map_camera_update_action", cameraUpdatePayload))
            }
        } else if (newState is MapMovingToManualSelectionStateInterface && isStateEntered()) {
            // Only entered states with the manual-selection interface reach here. The keyboard is
            // hidden even when there is no map location to move to.
            val idleStatePayload = newState.payload as IdleStatePayload
            val currentMapLocation =
                ObjectUtils.resolveOrNull { getCurrentMapLocationFromPayload(idleStatePayload) }
            if (currentMapLocation != null) {
                val poiZoomLevel = idleStatePayload.cameraZoomLevel
                val latLng = LatLngUtils.toGoogleLatLng(currentMapLocation)
                moveCameraTo(latLng!!, poiZoomLevel)
            }
            postViewAction(ViewAction("set_keyboard_visibility_action", false)
            )
        } else if (isCurrentState(OriginPoiMarkerSelectedState::class.java) ||
            isCurrentState(
                OriginOnMapPoiMarkerSelectedState::class.java
            ) ||
            isCurrentState(DestinationPoiMarkerSelectedState::class.java) ||
            isCurrentState(
                DestinationOnMapPoiMarkerSelectedState::class.java
            )
        ) {
            // All four POI-marker-selected states, origin and destination, on-map or not, switch
            // the address bottom view to POI selection.
            postViewAction(ViewAction("show_address_bottom_view_action", AddressBottomView.ViewType.POI_SELECTION)
            )
        } else if (isCurrentState(SetOriginMovingToFavoriteMarkerState::class.java) || isCurrentState(
                SetDestinationMovingToFavoriteMarkerState::class.java
            ) ||
            isCurrentState(SetDestinationMovingToOriginFavoriteMarkerState::class.java) ||
            getCurrentState() is MovingToFavoriteMarkerInterface && isStateEntered()
        ) {
            // The origin favorite is used for SetOriginMovingToFavoriteMarkerState, or when the
            // current state is SetDestinationMovingToOriginFavoriteMarkerState. All other matches
            // use the destination favorite.
            val selectedFavorite: SerializableFavorite? =
                if (newState is SetOriginMovingToFavoriteMarkerState ||
                    isCurrentState(SetDestinationMovingToOriginFavoriteMarkerState::class.java)
                ) {
                    ObjectUtils.resolveOrNull { getOriginFavoriteFromState(newState) }
                } else {
                    ObjectUtils.resolveOrNull { getDestinationFavoriteFromState(newState) }
                }

            val currentMapLocation =
                ObjectUtils.resolveOrNull { toViaLatLng(selectedFavorite) }
            if (currentMapLocation != null && selectedFavorite != null) {
                // The marker payload carries the favorite and its type. It rides on both animation
                // events so the state machine knows which favorite was targeted.
                val m = MarkerClickPayload(
                    MapMarkerType.FAVORITE, selectedFavorite.type, null, null, selectedFavorite
                )
                val cameraPosition = LatLngUtils.toGoogleLatLng(currentMapLocation)?.let {
                    CameraPosition.Builder().target(it)
                        .zoom(resolveOrElseNonNull({ getFavoriteZoomLevel(newState) }, 17.0f))
                        .build()
                }
                val cameraUpdatePayload = cameraPosition
                    ?.let { CameraUpdateFactory.newCameraPosition(it) }
                    ?.let {
                        MapCameraUpdatePayload(
                            it, currentMapLocation,
                            Event.Builder(ClickMapMarkerAnimationFinishedEvent::class.java).setPayload(m),
                            Event.Builder(ClickMapMarkerAnimationCanceledEvent::class.java).setPayload(m)
                        )
                    }
                postViewAction(ViewAction("map_camera_update_action", cameraUpdatePayload))
            }
        } else if (isCurrentState(SetOriginState::class.java) || isCurrentState(SetDestinationState::class.java) ||
            isCurrentState(SetOriginMapMovingState::class.java) || isCurrentState(SetDestinationMapMovingState::class.java) ||
            isCurrentState(SetOnMapDestinationState::class.java)
        ) {
            // For these set states, visibility is recomputed against the payload's map location,
            // with a null GPS argument that falls back to the last known location.
            val currentLatLng =
                (newState.statePayload as IdleStatePayload).currentMapLocation
            updateVisibility(null, currentLatLng)
        } else if (previousState is IdleState<*> && newState !is IdleState<*>) {
            // Leaving the idle states hides the element, unless the new state has the line-details
            // interface.
            updateVisibility(null, null)
        } else if (isStateEntered() && newState is RefreshEmailVerificationStateInterface) {
            // Entering an email-verification refresh state starts the account fetch. That fetch
            // ends by sending the finishing event.
            callGetAccount()
        }

        // Exact-class match, so subclasses and the map-moving variants never trigger a proposal.
        // This runs in addition to whatever branch above matched.
        if (newState.javaClass == SetDestinationState::class.java || newState.javaClass == SetOriginState::class.java) {
            val idleStatePayload = newState.statePayload as IdleStatePayload
            val isReadyForProposal = idleStatePayload.isReadyForProposal

            if (isReadyForProposal) {
                val servicePolygon: ServicePolygon? =
                    servicePolygonUseCase(idleStatePayload.originLatLng.googleStyleLatLng)
                logger.debug("SetDestinationState || SetOriginState isReadyForProposal: $isReadyForProposal")
                // A polygon found for the origin combined with an automatic origin leads to manual
                // origin selection first. Otherwise the proposal proceeds directly.
                if (servicePolygon != null && !idleStatePayload.isOriginManuallySelected) {
                    getStateMachine().dispatch(
                        Event.Builder(
                            ShowOriginManualSelectionBeforeProposalEvent::class.java
                        )
                    )
                } else {
                    sendEvent(DestinationIsReadyForProposalEvent::class.java)
                }
            }
        }

        // Reads the flag only from IdleState payloads. Non-idle states give false.
        val isActivePersonaChanged = ifStateReturnOrElse(
            IdleState::class.java,
            { castState -> castState.payload.isActivePersonaChanged },
            false
        )

        // Reloads feature toggles and the rider configuration on each state change whose payload
        // has the flag set. A configuration API error becomes AuthErrorEvent carrying the error.
        if (isActivePersonaChanged) {
            CitySynchronizer.loadFeatureToggles(
                getApplication<Application>()
            )
            CitySynchronizer.loadRiderConfigurationWithListener(
                getApplication<Application>(),
                object : ApiErrorCallback {
                    override fun onError(apiError: APIError) {
                        sendEventWithPayload(
                            AuthErrorEvent::class.java,
                            apiError
                        )
                    }
                })
        }
    }

    /**
     * Each helper casts the payload to IdleStatePayload, so a state with another payload type
     * throws here. Most callers wrap these calls in resolveOrNull, which turns such failures into
     * no action.
     */
    companion object {
        private val logger = ViaLogger.getLogger(
            IdleViewModel::class.java
        )

        /**
         * The marker, POI and favorite zoom getters all read the same cameraZoomLevel field.
         */
        private fun getMarkerZoomLevel(idleState: State<*>): Float? {
            return (idleState.payload as IdleStatePayload).cameraZoomLevel
        }

        private fun getPoiZoomLevel(idleState: State<*>): Float? {
            return (idleState.payload as IdleStatePayload).cameraZoomLevel
        }

        private fun getFavoriteZoomLevel(idleState: State<*>): Float? {
            return (idleState.payload as IdleStatePayload).cameraZoomLevel
        }

        /**
         * Dereferences originPoiEntity, so a missing POI fails here and the caller's resolveOrNull
         * turns that into no camera move.
         */
        private fun getOriginPoiLatLng(idleState: State<*>): LatLng? {
            return (idleState.payload as IdleStatePayload).originPoiEntity.latLng
        }

        private fun getDestinationPoiLatLng(idleState: State<*>): LatLng? {
            return (idleState.payload as IdleStatePayload).destinationPoiEntity.latLng
        }

        private fun getCurrentMapLocationFromPayload(idleStatePayload: IdleStatePayload): ViaLatLng? {
            return idleStatePayload.currentMapLocation
        }

        private fun getCurrentMapLocationFromState(idleState: State<*>): ViaLatLng? {
            return (idleState.payload as IdleStatePayload).currentMapLocation
        }

        /**
         * Returns null for a null favorite, so the favorite branch then posts nothing.
         */
        private fun toViaLatLng(favorite: SerializableFavorite?): ViaLatLng? {
            return favorite?.latLng
        }

        private fun getDestinationPoiEntity(idleStates: State<*>): PoiEntity? {
            return (idleStates.payload as IdleStatePayload).destinationPoiEntity
        }

        private fun getOriginPoiEntity(idleStates: State<*>): PoiEntity? {
            return (idleStates.payload as IdleStatePayload).originPoiEntity
        }

        private fun getDestinationFavoriteFromState(idleStates: State<*>): SerializableFavorite? {
            return (idleStates.payload as IdleStatePayload).destinationFavorite
        }

        private fun getOriginFavoriteFromState(idleStates: State<*>): SerializableFavorite? {
            return (idleStates.payload as IdleStatePayload).originFavorite
        }

        /**
         * Identical to getGoogleLatLngFromState. Both convert the payload's current map location
         * to a Google LatLng.
         */
        private fun getCurrentMapGoogleLatLng(idleState: State<*>): LatLng? {
            return (idleState.payload as IdleStatePayload).currentMapLocation.googleStyleLatLng
        }

        private fun getGoogleLatLngFromState(idleState: State<*>): LatLng? {
            return (idleState.payload as IdleStatePayload).currentMapLocation.googleStyleLatLng
        }
    }
}
