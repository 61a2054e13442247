/*
 * Draws ride overlays on a GoogleMap and tracks them so they can be removed later: route and line
 * polylines, destination pins, stop markers and an animated selection bubble. Two groups of state
 * are kept apart. Route state (routePolyline, markers, disposable, routePoints) is cleared by
 * clearRoute, and persistent overlays (the four lists of polylines and markers) are cleared by
 * clearOverlays; reset runs both. showRouteLegs builds hidden leg polylines and a destination pin,
 * then setMapElements removes the old overlays, shows the new ones and stores them.
 * showLineDetailsRouteOnMap draws a line split at its current stop, and setEtaMarkerLocations
 * refreshes marker icons and the selection animation.
 */
package via.rider.controllers.googlemap

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.common.collect.Lists
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.DesignSystem

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import via.rider.ViaRiderApplication
import via.rider.components.map.StopPointInfoWindowView
import via.rider.configurations.CustomIcon
import via.rider.features.city.CityFeatures
import via.rider.features.city.CityManager
import via.rider.frontend.entity.directions.MultiLeg
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.LineStop
import via.rider.frontend.entity.ride.RoutePoint
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.entity.ride.StopPoint
import via.rider.frontend.entity.ride.StopPointInfo
import via.rider.frontend.response.GetLineInfoResponse
import via.rider.frontend.response.HeartBeatResponse
import via.rider.infra.logging.ViaLogger
import via.rider.infra.utils.ObjectUtils
import via.rider.interfaces.controller.HeartBeatListener
import via.rider.model.LocationBearing
import via.rider.repository.SeasonalConfigRepository
import via.rider.util.BitmapUtils
import via.rider.util.DashedLineBuilder
import via.rider.util.IconBitmapFactory
import via.rider.util.LatLngUtils
import via.rider.util.VectorBitmapUtils

class RideVisualizationController(
    activity: Activity,
    googleMap: GoogleMap?,
) :
    BaseMapController(activity, googleMap),
    HeartBeatListener {
companion object {
    /**
     * Dash and Gap lengths are in pixels, so this gives 15 px dashes with 7 px gaps. addRoute
     * applies it only when dashed is true, and dashPattern exposes the same list read-only.
     */
    private val DASH_PATTERN = listOf<PatternItem>(Dash(15f), Gap(7f))

    val dashPattern: List<PatternItem>
        get() = DASH_PATTERN

    /**
     * Pixel width used only by addRoute; addStyledPolyline takes its width from a dimension
     * resource instead.
     */
    private const val ROUTE_LINE_WIDTH = 8
}
    private val logger: ViaLogger = ViaLogger.getLogger(RideVisualizationController::class.java)
    private var lastRoutePoints: List<RoutePoint?> = ArrayList()
    /**
     * createMarkerIcon looks entries up by exact LatLng equality, so a marker whose position
     * differs even slightly finds no info and gets the plain blue dot.
     */
    private var stopInfoByLocation: MutableMap<LatLng, StopPointInfo> = HashMap()
    /**
     * Markers owned by the route state: clearMarkers removes them, updateMarkerIcons restyles
     * them, and isHasMultipleMarkers counts them.
     */
    private val markers: MutableList<Marker> = ArrayList()
    /**
     * Stays true until setMapElements first runs while the ride status is ACCEPTED; calls made
     * under any other status leave it set.
     */
    private var initialElementsPending = true // Flag to track initial polylines

    // Persistent map elements
    private val lineRoutePolylines: MutableList<Polyline> = ArrayList() // Line route polylines
    private val destinationMarkers: MutableList<Marker> = ArrayList() // Destination pin + route point markers
    private val routePolylines: MutableList<Polyline> = ArrayList() // Main route polylines
    /**
     * Each StationMarker carries isCurrent and isEdge flags, so setStationMarkersVisible can leave
     * current and end stops shown.
     */
    private val stationMarkers: MutableList<StationMarker> = ArrayList() // Stop markers along the entire path

    /**
     * Non-null exactly while isHasRoute reports true; clearRoute removes it from the map and nulls
     * it.
     */
    private var routePolyline: Polyline? = null
    private var disposable: Disposable? = null
    private var locationModel: LocationBearing? = null
    private val iconGenerator: IconBitmapFactory
    private val blueDotBitmap: Bitmap
    private var bubbleMarker: Marker? = null
    /**
     * isWithinThreshold accepts distances up to and including this value; while it is 0, only a
     * marker at exactly the tracked location qualifies.
     */
    private var proximityThreshold = 0
    /**
     * Once set, updateMarkerIcons stops searching for a marker within the threshold and only
     * compares positions with this one.
     */
    private var selectedPosition: LatLng? = null
    /**
     * Screen rectangles from setEtaMarkerLocations, passed to StopPointInfoWindowView so bubble
     * bitmaps are aligned with them.
     */
    private var etaMarkerLocations: Array<Rect?>? = null
    /**
     * Only read by setMapElements, which needs its rideStatus to be ACCEPTED before handing
     * positions on.
     */
    private var heartBeat: HeartBeatResponse? = null
    private var cityInfo: CityManager?

    private var routePoints: List<RoutePoint?>? = null
    private var lineId: String? = null
    /**
     * addDashedEndpointRoute draws only when this holds exactly two points, using the first and
     * the last.
     */
    private var endpoints: MutableList<LatLng> =
        ArrayList() // Track exactly 2 endpoints for dashed route

    // Whether the dashed endpoint route has been drawn
    private var dashedRouteDrawn = false

    /**
     * Runs after every property initializer above, so the lists that reset clears already exist;
     * reset reads neither iconGenerator nor blueDotBitmap, so assigning the bitmap afterwards is
     * fine.
     */
    init {
        val factory = IconBitmapFactory
        iconGenerator = IconBitmapFactory(activity.applicationContext)
        cityInfo = CityFeatures.getCity()
        reset()
        // The vector is rasterized once; createMarkerIcon reuses it as the unselected icon and
        // updateMarkerScale scales copies of it.
        blueDotBitmap = VectorBitmapUtils.bitmapFromVector(activity, R.drawable.blue_dot)
    }

    /**
     * Handles the animation of the bubble marker appearing with a delay and scaling.
     */
    private fun animateMarkerAppearance(marker: Marker?) {
        // Fades the bubble in: 500 ms delay, then 1000 ms from 0 to 1; since the range is 0..1,
        // updateMarkerAlpha can use animatedFraction directly.
        val scaleAnimator = ValueAnimator().apply {
            addUpdateListener { animation -> updateMarkerAlpha(marker, animation) }
            setFloatValues(0f, 1f)
            startDelay = 500
            duration = 1000
        }.also { it.start() }

        // A second marker at the same spot, centered, which shows the default icon until the first
        // scale frame replaces it.
        val centerMarker = googleMap.addMarker(
            MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(marker!!.position),
        )
        // Starts immediately and runs 1500 ms from 1.0 to 1.6, so the pulsing dot overlaps the
        // delayed fade-in of the bubble.
        val scaleAnimatorLastDot = createScaleAnimator(1.0f, 1.6f) { animation ->
            updateMarkerScale(
                marker = centerMarker,
                animation = animation,
            )
        }
        scaleAnimatorLastDot.start()
    }

    /**
     * Updates the alpha of the marker during the appearance animation.
     */
    private fun updateMarkerAlpha(
        marker: Marker?,
        animation: ValueAnimator,
    ) {
        val progress = animation.animatedFraction
        marker!!.alpha = progress // Gradual appearance
    }

    /**
     * Updates the scale of the marker during the scaling animation.
     */
    private fun updateMarkerScale(
        marker: Marker?,
        animation: ValueAnimator,
    ) {
        // A new bitmap is made on every frame; a 40×40 dot at scale 1.3 becomes 52×52, with the
        // fraction truncated by toInt.
        val scale = animation.animatedValue as Float
        val scaledWidth = (blueDotBitmap.width * scale).toInt()
        val scaledHeight = (blueDotBitmap.height * scale).toInt()
        val resizedBitmap = Bitmap.createScaledBitmap(blueDotBitmap, scaledWidth, scaledHeight, false)

        marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))
        // The temporary marker is removed only on a frame whose animated value equals 1.6 exactly.
        if (scale == 1.6f) {
            marker.remove()
        }
    }

    /**
     * Resets the route display and optionally clears stop points.
     *
     * @param clearPT If true, clears all stop points as well.
     */
    fun reset(clearPT: Boolean = true) {
        // reset() with the default argument clears both route state and persistent overlays;
        // reset(false) keeps overlays such as line polylines and station markers.
        clearRoute()
        if (clearPT) {
            clearOverlays()
        }
    }

    /**
     * Clears all persistent map overlays.
     */
    fun clearOverlays() {
        // Each list is emptied after its items are removed from the map, so a second call does
        // nothing.
        for (polyline in lineRoutePolylines) {
            polyline.remove()
        }
        lineRoutePolylines.clear()

        for (polyline in routePolylines) {
            polyline.remove()
        }
        routePolylines.clear()
        dashedRouteDrawn = false

        for (marker in destinationMarkers) {
            marker.remove()
        }
        destinationMarkers.clear()

        for (station in stationMarkers) {
            val marker = station.marker
            // addMarker may return null, so station markers are stored as nullable and skipped
            // here when absent.
            marker?.remove()
        }
        stationMarkers.clear()
    }

    /**
     * Clears the currently displayed route and associated UI elements.
     */
    private fun clearRoute() {
        routePolyline?.remove()
        routePolyline = null

        clearMarkers()

        // Stops any pending subscription tied to the old route; an already disposed one is left
        // alone.
        disposable?.takeIf { !it.isDisposed }?.dispose()

        lastRoutePoints = ArrayList()
        // With routePoints emptied, snapToRouteEnd returns its input unchanged until a route is
        // set again.
        routePoints = ArrayList()
        lineId = null
    }

    /**
     * Removes all markers from the current route.
     */
    private fun clearMarkers() {
        for (marker in markers) {
            marker.remove()
        }
        markers.clear()
    }

    /**
     * Returns true if a route polyline is currently displayed.
     */
    val isHasRoute: Boolean
        get() = routePolyline != null

    /**
     * Returns true if multiple stop markers are present on the map.
     */
    val isHasMultipleMarkers: Boolean
        get() = markers.size > 1

    /**
     * Adds polylines for the given route.
     */
    private fun addRoute(
        from: LatLng,
        to: LatLng,
        visible: Boolean,
        color: Int? = null,
        dashed: Boolean? = null,
    ): MutableList<Polyline> {
        // Create dashed line segments between the two points
        val dashedSegments = DashedLineBuilder
            .build(
                from,
                to,
                false,
            ).dashedLines

        // Use provided color or default to a default color
        val resolvedColor = color
            ?: ContextCompat.getColor(activity, R.color.proposal_main_text_color)

        // Create polyline options for each dash segment
        val list =
            dashedSegments
                .map {
                    // Each segment list from DashedLineBuilder becomes its own polyline, 8 px
                    // wide; the dash pattern applies only when dashed is true, so null or false
                    // draws solid segments.
                    PolylineOptions()
                        .addAll(it)
                        .color(resolvedColor)
                        .width(ROUTE_LINE_WIDTH.toFloat())
                        .visible(visible)
                        .also { options ->
                            if (dashed == true) options.pattern(DASH_PATTERN)
                        }
                }
        val polylines: MutableList<Polyline> = ArrayList()
        for (options in list) {
            // Add each dash segment as a separate polyline
            polylines.add(googleMap.addPolyline(options))
        }
        // The new polylines are not stored here; callers such as addDashedEndpointRoute must keep
        // them so clearOverlays can remove them.
        return polylines
    }

    /**
     * Returns zero to two markers: the seasonal destination pin, anchored at its bottom center so
     * the tip sits on the location with zIndex -1, and a route-point dot drawn above it at zIndex
     * 0.
     */
    private fun createDestinationPin(
        location: LatLng,
        visible: Boolean,
    ): DestinationMarkers {
        val destinationPin: MutableList<Marker> = ArrayList()
        val destinationIcon =
            SeasonalConfigRepository
                .getInstance()
                .getIcon(CustomIcon.DESTINATION_PIN)
        val icon: BitmapDescriptor? = BitmapUtils.toBitmapDescriptor(destinationIcon)

        val destinationMarkerOptions =
            MarkerOptions()
                .icon(icon)
                .anchor(0.5f, 1.0f)
                .zIndex(-1f)
                .position(location)
                .visible(visible)
        val destinationMarker = googleMap.addMarker(destinationMarkerOptions)
        if (destinationMarker != null) destinationPin.add(destinationMarker)

        addRoutePointMarker(location, visible)?.let { destinationPin.add(it) }

        return DestinationMarkers(markers = destinationPin.toList())
    }

    /**
     * Draws once, only when exactly two endpoints are known and a main route is already shown. It
     * uses the default color and solid segments, and appends them to routePolylines so
     * clearOverlays removes them.
     */
    fun addDashedEndpointRoute() {
        if (!dashedRouteDrawn && endpoints.size == 2 && routePolylines.isNotEmpty()) {
            val dashed = addRoute(endpoints.first(), endpoints.last(), true)
            routePolylines.addAll(dashed)
            dashedRouteDrawn = true
        }
    }

    /**
     * Builds one marker per stop, with the route's first and last coordinates standing in for the
     * first and last stops. Stops [A,B,C,D] on route R0…Rn become [R0,B,C,Rn]. With one stop S,
     * [S] becomes [R0] and then [Rn], leaving a single marker.
     */
    private fun createStopMarkers(
        route: List<LatLng?>,
        stopPoints: List<StopPoint?>,
        color: Int,
        visible: Boolean,
    ): MutableList<StationMarker> {
        val stationMarkers: MutableList<StationMarker> = ArrayList()
        val stops: MutableList<LatLng> = ArrayList()
        var currentStop: LatLng? = null

        for (point in stopPoints) {
            val stopPoint = LatLngUtils.toLatLng(point?.location)
            if (stopPoint != null) {
                stops.add(stopPoint)
                // If several points are flagged current, the last one wins. A current stop that is
                // then replaced by a route end keeps matching only if the coordinates are equal.
                if (point != null && point.isCurrentStop) currentStop = stopPoint
            }
        }

        // The route's own end points replace the first and last stops
        val first = route.firstOrNull()
        val last = route.lastOrNull()
        if (first != null) {
            stops.removeFirstOrNull()
            stops.add(0, first)
        }
        if (last != null) {
            stops.removeLastOrNull()
            stops.add(last)
        }

        val stopBitmap =
            iconGenerator.createIcon(
                R.drawable.ic_current_stop,
                color,
            )
        val edgeBitmap =
            iconGenerator.createBitmap(
                R.drawable.ic_line_stop,
                color,
                Color.WHITE,
            )
        val endBitmap =
            iconGenerator.createBitmap(
                R.drawable.ic_line_edge,
                color,
                Color.WHITE,
            )

        // Edge positions get the ic_line_edge bitmap (held in endBitmap), and middle stops get the
        // ic_line_stop bitmap (held in edgeBitmap).
        val stopIcon = BitmapDescriptorFactory.fromBitmap(stopBitmap!!)
        val edgeIcon = BitmapDescriptorFactory.fromBitmap(endBitmap!!)
        val endIcon = BitmapDescriptorFactory.fromBitmap(edgeBitmap!!)
        val lastIndex = stops.size - 1

        for (i in stops.indices) {
            val point = stops[i]
            // Current takes precedence over edge: with four stops and the current one at index 0,
            // index 0 gets the current icon, index 3 the edge icon, and indices 1–2 the line-stop
            // icon.
            val isCurrent = point == currentStop
            val isEdge = i == 0 || i == lastIndex
            val icon =
                when {
                    isCurrent -> stopIcon
                    isEdge -> edgeIcon
                    else -> endIcon
                }
            // zIndex -2 keeps stop markers under the destination pin (-1) and the route-point dot
            // (0).
            val marker =
                googleMap.addMarker(
                    MarkerOptions()
                        .icon(icon)
                        .anchor(0.5f, 0.5f)
                        .zIndex(-2f)
                        .position(point)
                        .visible(visible),
                )
            stationMarkers.add(
                StationMarker(
                    marker = marker,
                    isCurrent = isCurrent,
                    isEdge = isEdge,
                ),
            )
        }

        return stationMarkers
    }

    /**
     * Colors come from the active DesignSystem map palette as Compose colors and are converted to
     * ARGB ints; the outer and inner colors tint the two layers of the route_point bitmap.
     */
    private fun addRoutePointMarker(
        location: LatLng,
        visible: Boolean,
    ): Marker? {
        val innerDotColorLong = DesignSystem
            .current
            .colors
            .mapColors
            .routePointInner
        val outerDotColorLong = DesignSystem
            .current
            .colors
            .mapColors
            .routePointOuter
        val innerDotColor = innerDotColorLong
            .toArgb()
        val outerDotColor = outerDotColorLong
            .toArgb()
        val routePointBitmap =
            iconGenerator.createBitmap(R.drawable.route_point, outerDotColor, innerDotColor)

        val icon = BitmapDescriptorFactory.fromBitmap(routePointBitmap!!)
        val options =
            MarkerOptions()
                .icon(icon)
                .anchor(0.5f, 0.5f)
                .zIndex(0f)
                .position(location)
                .visible(visible)
        return googleMap.addMarker(options)
    }

    /**
     * getDimension returns the resource in pixels for the current density; a null pattern draws a
     * solid line.
     */
    private fun addStyledPolyline(
        polyline: List<LatLng?>,
        color: Int,
        pattern: List<PatternItem>?,
        visible: Boolean,
    ): Polyline =
        googleMap.addPolyline(
            PolylineOptions()
                .addAll(polyline)
                .width(activity.resources.getDimension(R.dimen.polyline_width))
                .color(color)
                .pattern(pattern)
                .visible(visible),
        )

    /**
     * A null list gives an empty result, and entries whose latLng is null are skipped; the entries
     * themselves must be non-null because of the !!.
     */
    private fun toLatLngList(routePoints: List<RoutePoint?>?): MutableList<LatLng?> {
        val latLngList = ArrayList<LatLng?>()
        if (routePoints == null) return latLngList
        for (routePoint in routePoints) {
            if (routePoint!!.latLng != null) {
                latLngList.add(LatLngUtils.toLatLng(routePoint.latLng))
            }
        }
        return latLngList
    }

    /**
     * No start delay; the listener receives values from initialScale to targetScale over 1500 ms.
     */
    private fun createScaleAnimator(
        initialScale: Float,
        targetScale: Float,
        updateListener: ValueAnimator.AnimatorUpdateListener,
    ): ValueAnimator = ValueAnimator.ofFloat(initialScale, targetScale).apply {
        duration = 1500
        addUpdateListener(updateListener)
    }

    /**
     * Gives the bubble bitmap only when stop info exists for this exact position and the caller
     * wants it shown; in every other case it gives the blue dot.
     */
    private fun createMarkerIcon(
        point: LatLng,
        shouldShowInfoWindow: Boolean,
    ): BitmapDescriptor {
        val stop = if (stopInfoByLocation.containsKey(point)) stopInfoByLocation[point] else null
        return if (stop != null && shouldShowInfoWindow) {
            val markerView = StopPointInfoWindowView(ViaRiderApplication.getInstance(), stop, true)
            if (etaMarkerLocations != null) {
                val locations = etaMarkerLocations
                if (locations != null) {
                    markerView.alignWithEtaMarkers(locations, googleMap)
                }
            }
            BitmapDescriptorFactory.fromBitmap(markerView.bitmap)
        } else {
            BitmapDescriptorFactory.fromBitmap(blueDotBitmap)
        }
    }

    /**
     * A null polyline gives an empty list; otherwise the list is presized to the input and
     * converted point by point.
     */
    private fun toGoogleLatLngs(polyline: List<ViaLatLng>?): MutableList<LatLng?> {
        val points: ArrayList<LatLng?> =
            if (polyline != null) {
                ArrayList(polyline.size)
            } else {
                ArrayList()
            }

        polyline?.forEach { point ->
            points.add(LatLngUtils.toLatLng(point))
        }

        return points
    }

    /**
     * Order matters: old overlays are cleared first, then the new elements are made visible and
     * stored, so the next clearOverlays can remove them. The lists passed in are appended to the
     * fields, not copied.
     */
    private fun setMapElements(
        overlays: MutableList<Polyline>,
        destinationIcons: MutableList<Marker>,
        markers: MutableList<StationMarker>,
    ) {
        clearOverlays()

        // Make new map elements visible immediately
        for (polyline in overlays) {
            polyline.isVisible = true
        }

        for (marker in destinationIcons) {
            marker.isVisible = true
        }

        for (station in markers) {
            val marker = station.marker ?: continue
            marker.isVisible = true
        }

        routePolylines.addAll(overlays)
        destinationMarkers.addAll(destinationIcons)
        stationMarkers.addAll(markers)

        // On the first call with an ACCEPTED ride, every shown position is gathered once. Two
        // polylines of 10 points plus 2 destination markers and no stations give 22 positions.
        if (initialElementsPending) {
            val rideDetails =
                heartBeat?.currentRideDetails
            if (rideDetails?.rideStatus ===
                RideStatus.ACCEPTED
            ) {
                val latLngList = ArrayList<ViaLatLng>()

                val routePolylinePoints = ArrayList<ViaLatLng>()

                for (polyline in routePolylines) {
                    val collection =
                        polyline
                            .points
                            .map { point -> ViaLatLng(point) }
                    routePolylinePoints.addAll(collection)
                }

                latLngList.addAll(routePolylinePoints)

                val destinationMarkerPositions =
                    destinationMarkers.map { ViaLatLng(it.position) }
                latLngList.addAll(destinationMarkerPositions)

                val stationMarkerPositions =
                    stationMarkers.mapNotNull { it.marker?.position }
                latLngList.addAll(stationMarkerPositions.map { ViaLatLng(it) })

                // Cleared before the coroutine is launched, so later calls never send positions
                // again even if the ride stays accepted.
                initialElementsPending = false

                // Hand all shown positions over once, for the first accepted ride
                CoroutineScope(Dispatchers.Main).launch { updateMapElements(latLngList) }
            }
        }
    }

    /**
     * Without a tracked location this is false, so no marker can become selected.
     */
    private fun isWithinThreshold(point: LatLng): Boolean {
        return locationModel?.let {
            LatLngUtils.distanceBetween(
                it.location,
                point,
            ) <= proximityThreshold
        } ?: false
    }

    /**
     * Updates icons for markers depending on the selected state and UI interaction.
     */
    private fun updateMarkerIcons() {
        // The first marker found within the threshold becomes selected while none is, and the rest
        // are compared with it. A marker gets the bubble icon if it is selected or already holds
        // the bubble. The newly selected one is hidden, recorded as bubbleMarker and animated, so
        // later calls see isBubbleShown and do not animate it again.
        for (marker in markers) {
            if (selectedPosition == null) {
                // Determine initial selected marker if none is currently selected
                if (isWithinThreshold(marker.position)) {
                    selectedPosition = marker.position
                }
            }

            val isSelected = marker.position == selectedPosition
            val isBubbleShown =
                bubbleMarker != null && marker.position == bubbleMarker!!.position

            logger.info(
                "MARKER " +
                    marker.position +
                    " is " +
                    (if (isBubbleShown) "showing bubble" else " not showing bubble") +
                    " and it " +
                    (if (isWithinThreshold(marker.position)) "should" else "shouldn't"),
            )

            // Create and set the custom bubble icon
            marker.setIcon(
                createMarkerIcon(
                    marker.position,
                    isSelected || isBubbleShown,
                ),
            )

            // If this marker is newly selected, animate its appearance
            if (isSelected && !isBubbleShown) {
                marker.setAlpha(0f)
                bubbleMarker = marker
                animateMarkerAppearance(marker)
            }
        }
    }

    /**
     * Adjusts a pickup location using the last point of the current route.
     *
     * @param pickupLocation The pickup location.
     * @return The adjusted pickup location, or the given one when there is no route.
     */
    fun snapToRouteEnd(pickupLocation: LatLng): LatLng {
        var pickupLocation = pickupLocation
        val routeLatLngs = toLatLngList(routePoints)
        // Check if the route is available
        if (routeLatLngs.isNotEmpty()) {
            // Only the last route point is used; the route must not end with a null entry because
            // of the !!.
            pickupLocation = LatLngUtils.snap(
                pickupLocation,
                routeLatLngs[routeLatLngs.size - 1]!!,
            )
        }

        return pickupLocation
    }

    override fun onHeartBeat(
        response: HeartBeatResponse,
        wasRideStatusChanged: Boolean,
    ) {
    }

    /**
     * Only middle stops are toggled, so current and end stops stay visible; every such station
     * must hold a marker.
     */
    fun setStationMarkersVisible(visible: Boolean) {
        for (station in stationMarkers) {
            if (!station.isCurrent && !station.isEdge) {
                station.marker!!.isVisible =
                    visible
            }
        }
    }

    /**
     * Stop polylines before the current stop are collected as past and drawn at alpha 128 of 255
     * (about half); from the current stop on, they are drawn in full color. For S1, S2 (current)
     * and S3, S1 is faded and S2 and S3 are solid. A null response draws two empty polylines and
     * no stops.
     */
    fun showLineDetailsRouteOnMap(
        response: GetLineInfoResponse?,
        color: Int,
    ) {
        clearOverlays()
        val pastStops: MutableList<LatLng?> = ArrayList<LatLng?>()
        val pastAndCurrentStops: MutableList<LatLng?> =
            ArrayList<LatLng?>()
        val stops: List<LineStop> = response?.stops ?: ArrayList()

        // Once the current stop is reached, all following segments are drawn in full color
        var isOnLine = false

        for (stop in stops) {
            // A stop whose isCurrentStop cannot be resolved falls back to false, so it does not
            // switch the split.
            if (ObjectUtils.resolveOrElse<Boolean>(stop::isCurrentStop, false)!!) {
                isOnLine = true
            }
            if (!isOnLine) {
                pastStops.addAll(toGoogleLatLngs(stop.polyline))
            } else {
                pastAndCurrentStops.addAll(toGoogleLatLngs(stop.polyline))
            }
        }

        val polylines =
            arrayOf<Polyline>(
                addStyledPolyline(
                    pastStops,
                    Color.argb(
                        128,
                        Color.red(color),
                        Color.green(color),
                        Color.blue(
                            color,
                        ),
                    ),
                    null,
                    true,
                ),
                addStyledPolyline(pastAndCurrentStops, color, null, true),
            )
        // Keep track of the line polylines
        lineRoutePolylines.addAll(polylines.toList())
        val routePoints: MutableList<LatLng?> = ArrayList()
        routePoints.addAll(pastStops)
        routePoints.addAll(pastAndCurrentStops)
        // Guava's Lists.transform gives a view that maps each LineStop through toStopPoint when
        // read.
        val stopsList = Lists.transform(stops, LineStop::toStopPoint)
        val stationsMarkers =
            createStopMarkers(
                routePoints,
                stopsList,
                color,
                true,
            )

        // Add stops markers to the stops markers list
        stationMarkers.addAll(stationsMarkers)
    }

    /**
     * Legs with no polyline are skipped. The list must be non-empty because last() throws on an
     * empty list. The destination is the last leg's dropoff, or else the last point of its
     * polyline; if neither exists, no pin is added.
     */
    fun showRouteLegs(legs: List<MultiLeg>) {
        val overlays: MutableList<Polyline> = ArrayList()
        val destinationIcons: MutableList<Marker> = ArrayList()
        val markers: MutableList<StationMarker> = ArrayList()

        // Each leg polyline is created hidden; setMapElements makes it visible.
        val legColor = ContextCompat.getColor(activity, R.color.proposal_main_text_color)
        for (leg in legs) {
            val points = leg.polyline?.map { it.googleStyleLatLng } ?: continue
            overlays.add(addStyledPolyline(points, legColor, null, false))
        }

        var lastLeg = legs.last()

        var destination = lastLeg.dropoffLatLng?.googleStyleLatLng
        if (destination == null) {
            var polyline = lastLeg.polyline
            destination = polyline?.lastOrNull()?.googleStyleLatLng
        }

        if (destination != null) {
            val destinationPin = createDestinationPin(destination, false)
            destinationPin.markers?.let { destinationIcons.addAll(it) }
        }
        // This clears the previous overlays and shows the leg polylines and the destination pin.
        setMapElements(overlays, destinationIcons, markers)
    }

    /**
     * Stores the new rectangles and restyles the markers straight away so that bubble bitmaps are
     * realigned with them.
     */
    fun setEtaMarkerLocations(etaMarkerLocation: Array<Rect?>?) {
        etaMarkerLocations = etaMarkerLocation
        updateMarkerIcons()
    }
}
