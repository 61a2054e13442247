package via.rider.components.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.location.PolylineStyle
import via.rider.model.MarkerType
import via.rider.uimodel.MarkerUiModel
import via.rider.uimodel.ServiceAreaUiModel
import via.smvvm.dimensions.Dimension
import via.smvvm.dimensions.DimensionType

/**
 * The home map. It draws the service area and the booking markers, keeps the map padding in line
 * with the views over the map, and hands its GoogleMap to whoever asks for it.
 */
class CustomMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MapView(context, attrs) {

    enum class GeodesicLineAction {
        SHOW,
        HIDE
    }

    fun interface ZoomListener {
        fun onZoomChanged(zoomLevel: Float)
    }

    private val builtMap: GoogleMap by lazy { StandInMap.create(this) }
    private var googleMap: GoogleMap? = null
    private var zoomListener: ZoomListener? = null
    private var gestureStartZoom: Float? = null
    private var topPadding = 0
    private var bottomPadding = 0
    private var serviceAreaUiModel: ServiceAreaUiModel? = null
    private val serviceAreaPolygons = mutableListOf<Polygon>()
    private val serviceAreaPolylines = mutableListOf<Polyline>()
    private var markersViewState: MarkerUiModel? = null
    private val markers = mutableMapOf<MarkerType, Marker>()

    init {
        StandInMap.initialize()
    }

    // The map is drawn by the renderer behind GoogleMap. MapView's own lifecycle would load that
    // renderer from Google Play services, so the lifecycle calls below do not go to super.
    override fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(builtMap) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onStart() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }

    override fun onLowMemory() {
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    fun loadMap(callback: OnMapReadyCallback) {
        getMapAsync(callback)
    }

    fun setGoogleMap(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.setPadding(0, topPadding, 0, bottomPadding)
        drawServiceArea()
        drawMarkers()
    }

    fun setMyLocationDotVisibility(visible: Boolean) {
        // The location layer needs a location permission; without one the dot stays hidden.
        googleMap?.isMyLocationEnabled = visible && hasLocationPermission()
    }

    fun setZoomListener(zoomListener: ZoomListener?) {
        this.zoomListener = zoomListener
    }

    /**
     * Pads the map by the space the views above and below it take, so that the camera target stays
     * in the visible part. Returns true when the padding changed.
     */
    fun updateDimensions(dimensions: Array<Dimension>): Boolean {
        var top = 0
        var bottom = 0
        for (dimension in dimensions) {
            when (dimension.type) {
                DimensionType.TOP -> top += dimension.size
                DimensionType.BOTTOM -> bottom += dimension.size
            }
        }
        val changed = top != topPadding || bottom != bottomPadding
        topPadding = top
        bottomPadding = bottom
        googleMap?.setPadding(0, top, 0, bottom)
        return changed
    }

    /**
     * Turns the camera back north-up and flat, keeping its target and zoom.
     */
    fun resetCamera() {
        val map = googleMap ?: return
        val position = map.cameraPosition
        if (position.bearing != 0f || position.tilt != 0f) {
            map.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder(position).bearing(0f).tilt(0f).build()
                )
            )
        }
    }

    fun setPolygonUIModel(serviceAreaUiModel: ServiceAreaUiModel?) {
        this.serviceAreaUiModel = serviceAreaUiModel
        drawServiceArea()
    }

    fun getPolylineStyles(): List<PolylineStyle> = serviceAreaUiModel?.polylines.orEmpty()

    /** Draws the last service area again, e.g. after the state hid it. */
    fun redrawServiceArea() {
        drawServiceArea()
    }

    fun setMarkersViewState(markersViewState: MarkerUiModel?) {
        this.markersViewState = markersViewState
        drawMarkers()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A pinch or double tap changes the zoom during the gesture; the listener hears of it once
        // the finger is lifted.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> gestureStartZoom = googleMap?.cameraPosition?.zoom
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val zoom = googleMap?.cameraPosition?.zoom
                if (zoom != null && zoom != gestureStartZoom) {
                    zoomListener?.onZoomChanged(zoom)
                }
                gestureStartZoom = null
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Dims the world outside the service area: one polygon over the world bounds with the service
     * polygons as holes, and each polygon's outline as a line.
     */
    private fun drawServiceArea() {
        serviceAreaPolygons.forEach(Polygon::remove)
        serviceAreaPolygons.clear()
        serviceAreaPolylines.forEach(Polyline::remove)
        serviceAreaPolylines.clear()
        val map = googleMap ?: return
        val model = serviceAreaUiModel ?: return
        if (!model.arePolygonsVisible) return
        val fillColor = ContextCompat.getColor(context, model.fillColor)
        val borderColor = ContextCompat.getColor(context, model.borderColor)
        for (bounds in model.polygonBounds) {
            val options = PolygonOptions().addAll(bounds).fillColor(fillColor).strokeWidth(0f)
            model.polygons.forEach { options.addHole(it) }
            serviceAreaPolygons.add(map.addPolygon(options))
        }
        for (polyline in model.polylines) {
            serviceAreaPolylines.add(
                map.addPolyline(
                    PolylineOptions()
                        .addAll(polyline.latLngList)
                        .color(borderColor)
                        .width(resources.getDimension(R.dimen.polyline_width))
                )
            )
        }
    }

    private fun drawMarkers() {
        val map = googleMap ?: return
        val model = markersViewState ?: return
        for (markerType in MarkerType.values()) {
            val options = model.getMarkerOptions(markerType)
            if (options == null || !model.isMarkerVisible(markerType)) {
                markers.remove(markerType)?.remove()
                continue
            }
            val icon = model.getMarkerIcon(markerType)
            val marker = markers[markerType]
            if (marker == null) {
                map.addMarker(options.icon(icon))?.let { markers[markerType] = it }
            } else {
                marker.position = options.position
                icon?.let(marker::setIcon)
            }
        }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
