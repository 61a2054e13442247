package via.rider.activities

import android.view.View
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import com.ridewithvia.lou.saintlouis.R
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.analytics.logs.cancellation.RiderLateCancellationSource
import via.rider.components.ViaDrawerLayout
import via.rider.components.components.CustomMapView
import via.rider.features.common.drawer.AnnouncementDialogConfig
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.common.extension.isVanLocationAvailable
import via.rider.features.map.MapElements
import via.rider.features.map.points
import via.rider.features.trip_details.usecase.TripDetailsUseCase
import via.rider.features.zoom_button.model.ZoomState
import via.rider.features.zoom_button.usecase.ZoomButtonUseCase
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.GetAccountResponse
import via.rider.frontend.response.HeartBeatResponse
import via.rider.managers.HeartBeatManager
import via.rider.statemachine.states.idle.IdleState
import via.rider.viewmodel.MapCallbackProvider
import via.statemachine.State

/**
 * The map screen's flow collectors, filters and mappers; MapActivityExt wires them to their flows.
 */

/**
 * Each heartbeat goes to the trip details (the walk to the pickup); once the rider boards, the
 * service areas are drawn again and the map is cleaned of what belonged to the pickup.
 */
internal class BoardedCollector(
    private val heartBeatManager: HeartBeatManager,
    private val activity: MapActivity,
    private val cleanMapAfterBoardedUseCase: TripDetailsUseCase,
) : FlowCollector<HeartBeatResponse?> {
    private var wasBoarded = false

    override suspend fun emit(value: HeartBeatResponse?) {
        cleanMapAfterBoardedUseCase.onHeartBeat(value)
        val isBoarded = heartBeatManager.rideStatus == RideStatus.BOARDED
        if (isBoarded && !wasBoarded) {
            activity.refreshServiceAreas()
            cleanMapAfterBoardedUseCase.execute()
        }
        wasBoarded = isBoarded
    }
}

/**
 * Shows the button that closes the drawer while it should be visible; a press closes the drawer.
 */
internal class CloseDrawerButtonCollector(activity: MapActivity) : FlowCollector<Boolean> {
    private val button: View = activity.findViewById<View>(R.id.closeDrawerButton).apply {
        setOnClickListener { activity.drawerScreenNotifier.close() }
    }

    override suspend fun emit(value: Boolean) {
        button.visibility = if (value) View.VISIBLE else View.GONE
    }
}

/**
 * Runs for every account, also the ones [ConsentTypesFilter] drops.
 */
internal class ConsentTypesAction(private val activity: MapActivity) : suspend (GetAccountResponse?) -> Unit {
    override suspend fun invoke(account: GetAccountResponse?) {
        MapActivity.logger.debug("${activity.javaClass.simpleName}: account ${if (account == null) "cleared" else "received"}")
    }
}

/**
 * Only a fetched account carries the rider's consents.
 */
internal object ConsentTypesFilter : suspend (GetAccountResponse?) -> Boolean {
    override suspend fun invoke(account: GetAccountResponse?): Boolean = account != null
}

/**
 * Keeps the agreements the rider accepted on the account as given consents.
 */
internal class ConsentTypesCollector(private val activity: MapActivity) : FlowCollector<GetAccountResponse?> {
    override suspend fun emit(value: GetAccountResponse?) {
        value?.acceptedAgreements?.proposalOptionsAgreements.orEmpty()
            .flatMap { it.agreements.orEmpty() }
            .mapNotNull { it.agreementId }
            .forEach { activity.riderConsentStatusRepository.setConsentStatus(it, true) }
    }
}

/**
 * The drawer container is shown while the drawer has a screen or an announcement.
 */
internal object DrawerContainerVisibilityMapper : suspend (Pair<DrawerScreen, AnnouncementDialogConfig?>) -> Boolean {
    override suspend fun invoke(pair: Pair<DrawerScreen, AnnouncementDialogConfig?>): Boolean {
        val (screen, announcement) = pair
        return announcement != null || (screen !is DrawerScreen.None && screen !is DrawerScreen.Closed)
    }
}

internal class DrawerContainerVisibilityCollector(private val activity: MapActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.binding.drawerContainer.visibility = if (value) View.VISIBLE else View.GONE
    }
}

/**
 * A screen covering the map closes the side menu and locks it until the screen is gone.
 */
internal class DrawerFlowCollector(
    private val drawerRouter: DrawerRouter,
    private val drawerLayout: ViaDrawerLayout,
    private val activity: MapActivity,
) : FlowCollector<DrawerScreen> {
    override suspend fun emit(value: DrawerScreen) {
        val isFullScreen = drawerRouter.isFullScreen()
        if (isFullScreen) {
            drawerLayout.closeDrawers()
        }
        drawerLayout.setDrawerEnabled(!isFullScreen)
        activity.drawerToggleHelper?.syncState()
    }
}

/**
 * The rider chose to cancel from the "I'm late" popup: as from the ride options, the server's fee
 * is asked first, and the cancellation opens with the rider-late reason.
 */
internal class ImLateCancellingCollector(private val activity: MapActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val rideId = activity.legacyMapViewModel.getRideId()
        if (value && rideId != null) {
            val viewModel = activity.viewModelProvider.get(TripDetailsViewModel::class.java)
            viewModel.requestCancellationDetails(rideId) { viewModel.cancelSingleRide(rideId, activity, it, RiderLateCancellationSource) }
        }
    }
}

/**
 * The rider's location is followed while choosing a pickup and while walking to it, not once the
 * van carries the rider.
 */
internal class LocationUpdatesCollector(
    private val heartBeatManager: HeartBeatManager,
    private val activity: MapActivity,
) : FlowCollector<Pair<State<*>?, HeartBeatResponse?>> {
    override suspend fun emit(value: Pair<State<*>?, HeartBeatResponse?>) {
        if (value.first is IdleState<*> || heartBeatManager.rideStatus == RideStatus.ACCEPTED) {
            activity.startLocationUpdates()
        } else {
            activity.stopLocationUpdates()
        }
    }
}

/**
 * Collecting the provider flow makes each provider hear when it comes on screen or leaves it.
 */
internal object MapCallbackCollector : FlowCollector<MapCallbackProvider?> {
    override suspend fun emit(value: MapCallbackProvider?) {
        MapActivity.logger.debug("Map provider: ${value?.javaClass?.simpleName}")
    }
}

/**
 * Draws the elements on the map, a marker for an element at one point and a line for one along
 * several. An element whose JSON form did not change since the last emission keeps what is drawn.
 */
internal class MapElementsCollector(
    private val gson: Gson,
    private val customMapView: CustomMapView,
) : FlowCollector<MapElements> {
    private val drawn = mutableMapOf<String, Pair<String, () -> Unit>>()

    override suspend fun emit(value: MapElements) {
        val map = suspendCancellableCoroutine<GoogleMap> { continuation ->
            customMapView.getMapAsync { continuation.resume(it) }
        }
        val elements = value.elements.associateBy { it.key }
        (drawn.keys - elements.keys).forEach { key -> drawn.remove(key)?.second?.invoke() }
        for ((key, element) in elements) {
            val json = gson.toJson(element.value)
            if (drawn[key]?.first == json) continue
            drawn.remove(key)?.second?.invoke()
            val points = element.points(gson)
            val remove: () -> Unit = when (points.size) {
                0 -> ({})
                1 -> map.addMarker(MarkerOptions().position(points.first()))?.let { marker -> marker.tag = element.value; { marker.remove() } } ?: {}
                else -> map.addPolyline(PolylineOptions().addAll(points)).let { polyline -> { polyline.remove() } }
            }
            drawn[key] = Pair(json, remove)
        }
    }
}

/**
 * The trip details show the progress while the ride is being cancelled.
 */
internal class TripDetailsCancellingCollector(private val activity: MapActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.progressLayout?.visibility = if (value) View.VISIBLE else View.GONE
    }
}

internal class ZoomCameraCollector(private val customMapView: CustomMapView) : FlowCollector<CameraUpdate?> {
    override suspend fun emit(value: CameraUpdate?) {
        value ?: return
        customMapView.getMapAsync { it.animateCamera(value) }
    }
}

internal class ZoomCameraUpdateMapper(
    private val getCameraUpdate: ZoomButtonUseCase,
) : suspend (Pair<ZoomState, MapElements>) -> CameraUpdate? {
    override suspend fun invoke(pair: Pair<ZoomState, MapElements>): CameraUpdate? = getCameraUpdate(pair.first, pair.second)
}

/**
 * The elements only matter while a zoom button frames the map; otherwise a change of them moves
 * nothing.
 */
internal object ZoomPairTransform : (Pair<ZoomState, MapElements>) -> Any? {
    override fun invoke(pair: Pair<ZoomState, MapElements>): Any? =
        Pair(pair.first, if (pair.first is ZoomState.Button) pair.second else null)
}

/**
 * Heartbeats without a tracked van: there is nothing for the zoom button to frame.
 */
internal object ZoomVisibilityFilter : suspend (HeartBeatResponse) -> Boolean {
    override suspend fun invoke(heartBeat: HeartBeatResponse): Boolean = !heartBeat.isVanLocationAvailable()
}

internal class ZoomVisibilityCollector(private val activity: MapActivity) : FlowCollector<HeartBeatResponse> {
    override suspend fun emit(value: HeartBeatResponse) {
        activity.findViewById<View>(R.id.zoomButton)?.visibility = View.GONE
    }
}
