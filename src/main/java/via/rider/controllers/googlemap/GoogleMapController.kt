package via.rider.controllers.googlemap

import android.annotation.SuppressLint
import android.content.Context
import via.rider.util.PermissionHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.components.CustomMapView
import via.rider.features.poi.model.PoiMarker
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.model.WalkingRoute
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.map.ClickMapMarkerEvent
import via.rider.statemachine.events.map.MapMoveFinishedEvent
import via.rider.statemachine.events.map.MapMoveStartedEvent
import via.rider.statemachine.payload.MapMarkerType
import via.rider.statemachine.payload.MarkerClickPayload
import via.rider.util.ContextUtils
import via.statemachine.Event

/**
 * Drives the home map for the legacy flows: it tracks the camera in [mapStateHolder], moves the
 * van's marker, draws the rider's walk to the pickup and a public transport line, and redraws the
 * service area.
 */
class GoogleMapController(private val googleMap: GoogleMap) : CustomMapView.ZoomListener {

    private val mapStateHolder = MapStateHolder()
    private val markerAnimator = MarkerAnimator()
    private var mapView: CustomMapView? = null
    private var vanMarker: Marker? = null
    private var walkingDirectionsController: WalkingDirectionsController? = null
    private var rideVisualizationController: RideVisualizationController? = null

    // A move the rider starts with a gesture reaches the state machine as started, then finished when the camera rests.
    private var movedByGesture = false

    init {
        googleMap.setOnCameraMoveStartedListener { reason ->
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                movedByGesture = true
                TripStateMachine.getInstance().dispatch(Event.Builder(MapMoveStartedEvent::class.java).setPayload(googleMap.cameraPosition))
            }
        }
        googleMap.setOnCameraIdleListener {
            mapStateHolder.zoomLevelLiveData.value = googleMap.cameraPosition.zoom
            mapStateHolder.visibleBoundsLiveData.value = googleMap.projection.visibleRegion.latLngBounds
            if (movedByGesture) {
                movedByGesture = false
                TripStateMachine.getInstance().dispatch(Event.Builder(MapMoveFinishedEvent::class.java).setPayload(googleMap.cameraPosition))
            }
        }
        // A tapped POI marker goes to the state machine, which moves the camera there; other markers keep the map's default.
        googleMap.setOnMarkerClickListener { marker ->
            val poi = marker.tag as? PoiMarker ?: return@setOnMarkerClickListener false
            TripStateMachine.getInstance().dispatch(
                Event.Builder(ClickMapMarkerEvent::class.java)
                    .setPayload(MarkerClickPayload(MapMarkerType.POI, 0, marker, poi.toPoiEntity(), null))
            )
            true
        }
    }

    fun getMapStateHolder(): MapStateHolder = mapStateHolder

    /** Shows the rider's location dot when [visible] and the location permission is granted. */
    @SuppressLint("MissingPermission")
    fun setMyLocationVisible(context: Context, visible: Boolean) {
        if (PermissionHelper.hasPermissions(context, *PermissionHelper.LOCATION_PERMISSIONS)) {
            googleMap.isMyLocationEnabled = visible
        }
    }

    fun getMarkerAnimator(): MarkerAnimator = markerAnimator

    fun attachMapView(customMapView: CustomMapView) {
        mapView = customMapView
        val activity = ContextUtils.getActivity(customMapView.context)
        // Only the walk to the pickup is drawn, so no drop-off walk callback is needed.
        walkingDirectionsController = WalkingDirectionsController(activity, googleMap)
            .apply { bindCallbacks({}, null) }
        rideVisualizationController = RideVisualizationController(activity!!, googleMap)
    }

    /** Draws a public transport line and its stops in [color], replacing the line drawn before. */
    fun showLineDetailsRoute(response: GetLineInfoResponse, color: Int) {
        rideVisualizationController?.showLineDetailsRouteOnMap(response, color)
    }

    /** Draws the rider's walk to the pickup, replacing the one drawn before; null clears it. */
    fun showPickupWalkingRoute(route: WalkingRoute?) {
        walkingDirectionsController?.drawPickupRoute(route)
    }

    override fun onZoomChanged(zoomLevel: Float) {
        mapStateHolder.zoomLevelLiveData.value = zoomLevel
    }

    /** Puts the van's marker at [latLng], adding it the first time. */
    fun onVanLocation(latLng: LatLng) {
        val marker = vanMarker
        if (marker == null) {
            vanMarker = googleMap.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_live_vehicle_base))
                    .anchor(0.5f, 0.5f)
            )
        } else {
            marker.position = latLng
        }
    }

    /** Draws the service area again, e.g. after the city's polygons changed. */
    fun refreshServiceAreas() {
        mapView?.redrawServiceArea()
    }

    fun removeVanMarker() {
        vanMarker?.remove()
        vanMarker = null
    }
}
