/*
 * Extension functions on MapActivity each start a coroutine in a lifecycle scope that collects one
 * flow or a combination of flows. The flows come from the heartbeat singleton, view models, the
 * drawer router, account data and the map adapter. Each function hands the values to a collector,
 * filter or mapper object, most of which receive the activity itself. Every function except
 * listenToZoomState uses the activity's lifecycleScope, so those coroutines are cancelled when the
 * activity's lifecycle is destroyed. registerCameraProvider shares one callback object between two
 * view models.
 */
package via.rider.activities

import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.NoSuchElementException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import via.rider.viewmodel.ProposalViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.components.ViaDrawerLayout
import via.rider.components.components.CustomMapView
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.im_late.viewmodel.ImLateViewModel
import via.rider.features.trip_details.usecase.TripDetailsUseCase
import via.rider.features.trip_details.viewmodel.CloseButtonViewModel
import via.rider.features.zoom_button.usecase.ZoomButtonUseCase
import via.rider.frontend.entity.ride.RideStatus
import via.rider.managers.HeartBeatManager
import via.rider.util.LatLngUtils
import via.rider.viewmodel.MainFlowMapAdapter
import via.rider.viewmodel.MapCallbackProvider

internal fun MapActivity.registerCameraProvider() {
    // The callback holds the activity only weakly, so storing the callback does not by itself keep
    // the activity reachable. Both getters throw IllegalStateException once the activity has been
    // collected.
    val weakThis = WeakReference(this)
    val callback =
        object : MapCallbackProvider.MapCallback {
            override fun getZoom(): Float {
                val activity =
                    weakThis.get()
                        ?: throw IllegalStateException("Should not reach a state where the activity is null")
                // The zoom is read from the map's camera position at the moment of each call, not
                // cached.
                return activity.googleMap.cameraPosition.zoom
            }

            override fun getBounds(): LatLngBounds {
                val activity =
                    weakThis.get()
                        ?: throw IllegalStateException("Should not reach a state where the activity is null")
                return LatLngUtils.getBounds(activity, activity.googleMap)
            }
        }
    // The same callback instance goes to both view models, so both see identical zoom and bounds.
    idleViewModel.setMapCallback(callback)
    poiViewModel.setCameraProvider(callback)
}

internal fun MapActivity.collectDrawerFlowState(drawerRouter: DrawerRouter, drawerLayout: ViaDrawerLayout) {
    lifecycleScope.launch(Dispatchers.Main) {
        drawerRouter.drawerFlow.collect(DrawerFlowCollector(drawerRouter, drawerLayout, this@collectDrawerFlowState))
    }
}

internal fun MapActivity.collectMapElementsFromAdapter(mainFlowMapAdapter: MainFlowMapAdapter, customMapView: CustomMapView) {
    // One Gson instance is created per call and reused by the collector for every emission.
    val gson = Gson()
    lifecycleScope.launch {
        // Consecutive element values that are equal by equals() are dropped, so an unchanged
        // emission never reaches the map view.
        mainFlowMapAdapter
            .getMapElementsFlow()
            .distinctUntilChanged()
            .collect(MapElementsCollector(gson, customMapView))
    }
}

internal fun MapActivity.listenToBoarded(cleanMapAfterBoardedUseCase: TripDetailsUseCase) {
    val heartBeatManager = HeartBeatManager.getInstance()
    lifecycleScope.launch {
        val flow = heartBeatManager.heartBeatFlow()
        // Check the current heartbeat once before listening for further updates
        try {
            // first() suspends until one value arrives. A null response or missing ride details
            // makes the safe-call chain null, which is not BOARDED, so nothing is refreshed.
            val response = flow.first()
            if (response?.currentRideDetails?.rideStatus == RideStatus.BOARDED) {
                refreshServiceAreas()
            }
        } catch (_: NoSuchElementException) {
            // flow completed without emitting, ignore.
        }

        // collect subscribes to the flow again, so BoardedCollector handles the values from this
        // subscription onward.
        flow.collect(BoardedCollector(heartBeatManager, this@listenToBoarded, cleanMapAfterBoardedUseCase))
    }
}

internal fun MapActivity.listenToCloseDrawerButtonVisibility() {
    val model = viewModelProvider.get(CloseButtonViewModel::class.java)
    lifecycleScope.launch {
        model.visibilityFlow.collect(CloseDrawerButtonCollector(this@listenToCloseDrawerButtonVisibility))
    }
}

internal fun MapActivity.listenToConsentTypes() {
    lifecycleScope.launch {
        // ConsentTypesAction runs on every account data value before filtering, so it also sees
        // values that ConsentTypesFilter then drops.
        val flow = accountDataManager.data.onEach(ConsentTypesAction(this@listenToConsentTypes))
        val filteredFlow = flow.filter(ConsentTypesFilter)
        filteredFlow.collect(ConsentTypesCollector(this@listenToConsentTypes))
    }
}

internal fun MapActivity.listenToHeartbeatForZoomButtonVisibility() {
    lifecycleScope.launch(Dispatchers.Main) {
        // Nulls are removed first, so ZoomVisibilityFilter and the collector only receive non-null
        // heartbeats.
        val hbFlow = HeartBeatManager.getInstance().heartBeatFlow().filterNotNull().filter(ZoomVisibilityFilter)
        hbFlow.collect(ZoomVisibilityCollector(this@listenToHeartbeatForZoomButtonVisibility))
    }
}

/** The payment request of a booked proposal starts the nonce flow with the map's payment provider and dialogs. */
internal fun MapActivity.collectNoncePaymentRequests(proposalViewModel: ProposalViewModel) {
    lifecycleScope.launch {
        // The lambda receives only non-null requests. Each one is handed to the view model
        // together with the activity's payment provider and dialog navigator.
        proposalViewModel.getNoncePaymentRequest().filterNotNull().collect { request ->
            proposalViewModel.startNoncePaymentFlow(this@collectNoncePaymentRequests, request, paymentProvider, proposalDialogNavigator)
        }
    }
}

internal fun MapActivity.listenToImLateCancellingRide() {
    lifecycleScope.launch(Dispatchers.Main) {
        viewModelProvider.get(ImLateViewModel::class.java).cancellingRideFlow.collect(ImLateCancellingCollector(this@listenToImLateCancellingRide))
    }
}

fun MapActivity.listenToMainFlowViewModel() {
    lifecycleScope.launch {
        MapActivity.logger.debug("Collecting zoom state")
        // MapCallbackCollector is passed as it stands, without construction, so every call of this
        // function uses the same collector.
        mainFlowViewModelAdapter.getMapCallbackFlow().collect(MapCallbackCollector)
    }
}

internal fun MapActivity.listenToStateAndHeartbeatForLocationUpdates() {
    lifecycleScope.launch {
        val heartBeatManager = HeartBeatManager.getInstance()

        // combine emits only after both the state and the heartbeat have produced a value. After
        // that it emits on every new value from either side. distinctUntilChanged then drops pairs
        // equal to the previous pair.
        combine(tripStateMachine.stateFlow, heartBeatManager.heartBeatFlow()) { state, heartBeat ->
            Pair(state, heartBeat)
        }
            .distinctUntilChanged()
            .collect(LocationUpdatesCollector(heartBeatManager, this@listenToStateAndHeartbeatForLocationUpdates))
    }
}

internal fun MapActivity.listenToTripDetailsCancellingRide() {
    lifecycleScope.launch(Dispatchers.Main) {
        val viewModel = viewModelProvider.get(TripDetailsViewModel::class.java)
        val flow = viewModel.ticketStateFlag
        flow.collect(TripDetailsCancellingCollector(this@listenToTripDetailsCancellingRide))
    }
}

internal fun MapActivity.listenToZoomState(
    lifecycleScope: CoroutineScope,
    mainFlowMapAdapter: MainFlowMapAdapter,
    customMapView: CustomMapView,
    getCameraUpdate: ZoomButtonUseCase,
) {
    // The lifecycleScope parameter shadows the activity's property, so this coroutine lives in
    // whatever scope the caller passes.
    lifecycleScope.launch {
        val combinedFlow =
            combine(
                mainFlowMapAdapter.getZoomStateFlow(),
                mainFlowMapAdapter.getMapElementsFlow(),
            ) { zoomState, mapElements ->
                Pair(zoomState, mapElements)
            }

        // Deduplication compares only the key produced by ZoomPairTransform, not the whole pair.
        // Each surviving pair is turned into a camera update through the zoom button use case.
        val cameraUpdateFlow = combinedFlow.distinctUntilChangedBy(ZoomPairTransform).map(ZoomCameraUpdateMapper(getCameraUpdate))

        cameraUpdateFlow.collect(ZoomCameraCollector(customMapView))
    }
}

internal fun MapActivity.updateDrawerContainerVisibility() {
    lifecycleScope.launch {
        // No visibility is computed until both the screen flow and the announcement flow have
        // emitted at least once. After that, each change to either one yields a new pair for the
        // mapper.
        val combinedFlow = combine(drawerScreenNotifier.screenFlow, drawerScreenNotifier.announcementFlow) { screen, announcement -> Pair(screen, announcement) }
        combinedFlow
            .map(DrawerContainerVisibilityMapper)
            .collect(DrawerContainerVisibilityCollector(this@updateDrawerContainerVisibility))
    }
}
