/*
 * Shows a public transport vehicle's live position and route on the map, following the trip
 * details view model. A null value from publicTransportEtaData clears the marker and polyline. Any
 * other value redraws the polyline, creates or moves the marker and reapplies the ETA bubble
 * state, while changes of showEtaBubble only toggle the marker's info window. The map's zoom level
 * is passed back to the view model, and the activity and map are held weakly, so updates are
 * skipped once the activity has been collected.
 */
package via.rider.controllers.googlemap

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.graphics.ColorUtils

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.ridewithvia.lou.saintlouis.R

import java.lang.ref.WeakReference

import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.components.map.RouteMapOverlay
import via.rider.model.multileg.EtaMarker

/**
 * Draws the live vehicle marker and its route polyline for a public transport leg,
 * driven by the data of the trip details view model.
 */
@StabilityInferred(parameters = 0)
class PublicTransportVehicleLiveRouteController(
    activity: AppCompatActivity,
    googleMap: GoogleMap,
    googleMapController: GoogleMapController,
    private val tripDetailsViewModel: TripDetailsViewModel
) : BaseMapController(activity, googleMap) {

    /**
     * Weak references keep this controller from holding the activity and map alive; a cleared
     * reference means nothing is drawn.
     */
    private val activityRef: WeakReference<AppCompatActivity> = WeakReference(activity)
    private val mapRef: WeakReference<GoogleMap> = WeakReference(googleMap)
    private val markerIconFactory = VehicleMarkerFactory(activity)
    private val markerAnimator = googleMapController.getMarkerAnimator()
    private val lifecycleObserver = PublicTransportVehicleLiveRouteControllerLifecycleObserver(tripDetailsViewModel, this)

    private var routePolyline: Polyline? = null
    private var vehicleMarker: Marker? = null
    /**
     * Rebuilt on every non-null ETA update and null until the first one.
     */
    var mapOverlay: RouteMapOverlay? = null
        private set

    val vehicleMarkerId: String?
        get() = vehicleMarker?.id

    init {
        activity.lifecycle.addObserver(lifecycleObserver)
        // Observed with the activity as lifecycle owner, so zoom updates stop when it is
        // destroyed.
        googleMapController.getMapStateHolder().zoomLevelLiveData.observe(activity) { zoomLevel ->
            tripDetailsViewModel.updateZoomVisibility(zoomLevel)
        }
    }

    fun onEtaMarkerChanged(etaMarker: EtaMarker?) {
        // A null ETA means there is no vehicle to show, so both map objects are removed.
        if (etaMarker == null) {
            removeVehicleMarker()
            removeRoutePolyline()
        } else {
            activityRef.get()?.let { activity ->
                updateVehicleMarker(activity, etaMarker)
                drawRoutePolyline(etaMarker, activity)
                // Reapplies the current bubble state so that a marker created by this update
                // matches it.
                tripDetailsViewModel.showEtaBubble.value?.let { showEtaBubble ->
                    updateEtaBubble(showEtaBubble)
                }
            }
        }
    }

    init {
        // This init block runs after the first one and after every property above is set, so the
        // observers can rely on the factory and animator.
        tripDetailsViewModel.publicTransportEtaData.observe(activity) { etaMarker ->
            onEtaMarkerChanged(etaMarker)
        }
        tripDetailsViewModel.showEtaBubble.observe(activity) { showEtaBubble ->
            updateEtaBubble(showEtaBubble)
        }
    }

    private fun drawRoutePolyline(etaMarker: EtaMarker, activity: AppCompatActivity) {
        // Without route points the current polyline stays; otherwise the old one is removed first
        // so only one route line is on the map.
        etaMarker.polyline?.let { routePoints ->
            removeRoutePolyline()
            routePolyline = getMap().addPolyline(
                PolylineOptions()
                    .addAll(routePoints.map { it.googleStyleLatLng })
                    .color(ColorUtils.setAlphaComponent(etaMarker.lineColor, 102))
                    .width(activity.resources.getDimension(R.dimen.polyline_width))
            )
        }
    }

    private fun updateVehicleMarker(activity: AppCompatActivity, etaMarker: EtaMarker) {
        mapOverlay = RouteMapOverlay(
            activity,
            tripDetailsViewModel
        )

        vehicleMarker.also { currentMarker ->
            if (currentMarker == null) {
                // The first update creates a marker centred on the vehicle; if the map reference
                // was cleared it stays null and is created on a later update.
                vehicleMarker = mapRef.get()?.addMarker(
                    MarkerOptions()
                        .position(etaMarker.vehiclePosition.googleStyleLatLng)
                        .icon(
                            markerIconFactory.createMarkerIcon(
                                vehicleState = etaMarker.vehicleState,
                                lineColor = etaMarker.lineColor
                            )
                        )
                        .anchor(0.5f, 0.5f)
                )
            } else {
                // The icon is rebuilt on each update, since vehicle state and line color can
                // change between updates.
                currentMarker.setIcon(
                    markerIconFactory.createMarkerIcon(
                        vehicleState = etaMarker.vehicleState,
                        lineColor = etaMarker.lineColor
                    )
                )
                // The marker glides to the new position over 12000 ms, which is 12 seconds.
                markerAnimator.animateMarker(
                    currentMarker,
                    etaMarker.vehiclePosition.googleStyleLatLng,
                    false,
                    12000L,
                    null
                )
            }
        }
    }

    private fun updateEtaBubble(showEtaBubble: Boolean) {
        // Without a marker the bubble state is applied only on the next ETA update.
        vehicleMarker?.let {
            if (showEtaBubble)
                it.showInfoWindow()
            else
                it.hideInfoWindow()
        }
    }

    private fun removeVehicleMarker() {
        vehicleMarker?.remove()
        // Clearing the field makes the next non-null ETA create a fresh marker.
        vehicleMarker = null
    }

    private fun removeRoutePolyline() {
        routePolyline?.remove()
        routePolyline = null
    }
}
