/*
 * Keeps the van's route for the rider's current ride and turns it into map elements. Each
 * heartbeat goes to updateRouteIfNeeded, which fetches the route only when the route id or the
 * ride status changes, and stores the result as a VanRouteModel in a state flow. Bearing updates
 * from onBearingChanged patch that model and restart an RxJava route projection. Both the model
 * and the latest projection result feed mapElementsFlow, which builds the markers and polyline
 * and, as it does so, sets the routeShown and tasksShown flags.
 */
package via.rider.features.van_route

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.mparticle.MParticle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.CancellationException
import via.rider.features.city.CityManager
import via.rider.features.common.extension.hasRidesInVan
import via.rider.features.map.MapElement
import via.rider.features.map.MapElements
import via.rider.features.map.VanLocationMarker
import via.rider.features.van_route.model.BoardedDropoffMarker
import via.rider.features.van_route.model.RoutePolyline
import via.rider.features.van_route.model.StopTaskMarker
import via.rider.features.van_route.model.UpcomingStopMarker
import via.rider.features.van_route.model.VanMarker
import via.rider.features.van_route.model.VanRouteModel
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.entity.ride.RoutePoint
import via.rider.frontend.error.CouldNotGetRiderCurrentRideRouteError
import via.rider.frontend.request.GetRouteRequest
import via.rider.frontend.response.GetRouteResponse
import via.rider.frontend.response.HeartBeatResponse
import via.rider.infra.analytics.AnalyticsLogger
import via.rider.infra.logging.ViaLogger
import via.rider.model.LocationBearing
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil
import via.rider.util.RouteProjector
import via.rider.util.TimeUtils

class VanRouteRepositoryImpl(
    private val context: Context,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
    private val clientUtil: ClientUtil,
) : VanRouteRepository {
    /**
     * Id of the last route that loaded; updateRouteIfNeeded compares it with each heartbeat's id
     * and sets it back to null when the route request fails.
     */
    private var routeId: String? = null
    /**
     * Ride status from the last successful load; it is also read by logRouteRefresh to fill in the
     * phase parameter.
     */
    private var routeStatus: RideStatus? = null
    /**
     * Current projection subscription; it is disposed before each restart so that an older
     * projection cannot overwrite a newer result.
     */
    private var projectionDisposable: Disposable? = null
    
    /** Whether the route polyline has any points. */
    private var routeShown = false
    
    /** Set when the route polyline has more than one point. */
    private var tasksShown = false

    /**
     * Holds only the coordinates of the latest bearing; the heading is dropped.
     */
    private val bearingState = MutableStateFlow<LatLng?>(null)
    override val bearingFlow: StateFlow<LatLng?> = bearingState

    /**
     * Latest RouteProjector result; it is reset only by clear, and any new value makes
     * mapElementsFlow run its mapping again.
     */
    private var projectionResponse = MutableStateFlow<RouteProjector.Result?>(null)

    /**
     * Null until a route loads and again after clear; while it is null the map shows no elements.
     */
    private val vanRouteModelState = MutableStateFlow<VanRouteModel?>(null)

    /**
     * Waits for the route request first, so any request error reaches updateRouteIfNeeded's catch
     * blocks. Location, drop-off and status come from the heartbeat, and missing route or stop
     * lists become empty lists.
     */
    private suspend fun createVanRouteModel(currentRouteId: String, newHeartbeat: HeartBeatResponse): VanRouteModel {
        val currentRouteResponse: GetRouteResponse = fetchRoute(currentRouteId)
        val currentRideDetails = newHeartbeat.currentRideDetails
        val currentRideDetailsVannLocation = currentRideDetails?.rideInfo?.vanInfo?.currentLocation
        val currentRouteBearing = currentRideDetailsVannLocation
            ?.let { location ->
                LocationBearing(
                    location.latlng.googleStyleLatLng,
                ).apply { setBearing(location.bearing) }
            }
        val dropoffLatLng = currentRideDetails?.rideInfo?.dropoff?.location?.latlng?.googleStyleLatLng
        val status = currentRideDetails?.rideStatus

        return VanRouteModel(
            status = status,
            currentLocationBearing = currentRouteBearing,
            dropoffLocation = dropoffLatLng,
            routePoints = currentRouteResponse.routePoints ?: emptyList(),
            stopLocations = currentRouteResponse.stopPoints ?: emptyList(),
            notifyDistance = currentRouteResponse.notifyDistance,
            dropoffEtaTime = if (newHeartbeat.hasRidesInVan()) {
                // A drop-off ETA is kept only when the heartbeat reports rides in the van;
                // otherwise it is 0.0, and that value stops the drop-off marker from being drawn.
                currentRideDetails?.rideInfo?.dropoff?.etaTime ?: 0.0
            } else {
                0.0
            },
        )
    }

    private fun logRouteRefresh(
        success: Boolean,
        heartbeat: HeartBeatResponse,
        routePoints: List<RoutePoint>? = null,
        stopPoints: List<ViaLatLng>? = null,
    ) {
        val eventName = "route_refresh_impression"
        val params: MutableMap<String, String?> = HashMap()
        if (heartbeat.currentRideDetails != null) {
            // Kotlin turns a null id into the text "null", so the key is still sent.
            params["ride_id"] = heartbeat.currentRideDetails?.rideId.toString()
            params["rider_id"] = heartbeat.currentRideDetails?.rideInfo?.riderId.toString()
        }
        params["route_id"] = routeId
        // Yes/No flags report only whether the given lists have items; failed refreshes pass null,
        // so they log No.
        params["is_route_shown"] = if (routePoints.isNullOrEmpty()) "No" else "Yes"
        params["is_route_tasks_shown"] = if (stopPoints.isNullOrEmpty()) "No" else "Yes"
        params["get_route_successful"] = if (success) "Yes" else "No"
        // When routeStatus is ACCEPTED this logs "wfr"; any other value, null included, logs
        // "in-ride".
        params["phase"] = if (RideStatus.ACCEPTED == routeStatus) "wfr" else "in-ride"
        AnalyticsLogger.logCustomProperty(
            eventName,
            MParticle.EventType.Other,
            params,
        )
    }

    /**
     * Combining the two flows means that both a new model and a new projection result emit a fresh
     * MapElements.
     */
    private val mapElementsFlow =
        vanRouteModelState.combine(projectionResponse) { a, b -> Pair(a, b) }
            .map {
                // With no model, the result is an empty MapElements and the shown flags are left
                // as they were.
                val vanRouteModel = it.first ?: return@map MapElements(emptyList())
                val currentLocationMarker = vanRouteModel.currentLocationBearing?.latLng?.let {
                    MapElement(
                        VanMarker.elementId(),
                        VanMarker(ViaLatLng(it.latitude, it.longitude)),
                    )
                }
                // Needs both a drop-off location and a positive ETA; for example, an ETA of 0.0
                // from an empty van gives no marker.
                val dropoffMarker = if (vanRouteModel.dropoffLocation != null && vanRouteModel.dropoffEtaTime > 0.0) {
                    MapElement(
                        BoardedDropoffMarker.elementId(),
                        BoardedDropoffMarker(
                            ViaLatLng(
                                vanRouteModel.dropoffLocation!!.latitude,
                                vanRouteModel.dropoffLocation!!.longitude,
                            ),
                            TimeUtils.getTimeString(vanRouteModel.dropoffEtaTime),
                        ),
                    )
                } else {
                    null
                }
                // A second marker is placed at the same van coordinates, this time as a
                // VanLocationMarker.
                val currentLocationBearing = vanRouteModel.currentLocationBearing?.latLng?.let {
                    MapElement(
                        VanLocationMarker.elementId(),
                        VanLocationMarker(ViaLatLng(it.latitude, it.longitude)),
                    )
                }
                val routePolyline = MapElement(
                    RoutePolyline.elementId(),
                    RoutePolyline(
                        alpha = if (vanRouteModel.status == RideStatus.ACCEPTED) {
                            0f
                        } else {
                            1f
                        },
                        vanRouteModel.routePoints.map { it.latLng },
                        ContextCompat.getColor(
                            this.context,
                            com.ridewithvia.lou.saintlouis.R.color.ride_visualization_polyline,
                        ),
                    ),
                )

                // Element ids come from the stop's index, so each position in the stop list keeps
                // its own id across updates.
                val stopMarkers = vanRouteModel.stopLocations.mapIndexed {
                        index,
                        stop,
                    ->
                    val task = vanRouteModel.findStopPoint(stop)
                    // A stop gets a StopTaskMarker only when it equals the model's
                    // taskStopLocation and findStopPoint finds a task; every other stop gets an
                    // UpcomingStopMarker.
                    if (vanRouteModel.taskStopLocation == stop &&
                        task != null
                    ) {
                        MapElement(
                            StopTaskMarker.elementId(
                                index,
                            ),
                            StopTaskMarker(
                                stop,
                                task,
                            ),
                        )
                    } else {
                        MapElement(
                            UpcomingStopMarker.elementId(
                                index,
                            ),
                            UpcomingStopMarker(stop),
                        )
                    }
                }
                // These flags change here as a side effect of collecting the flow, so they stay
                // stale until some collector runs the mapping.
                this.routeShown = !routePolyline.polylinePoints.isEmpty()
                this.tasksShown = routePolyline.polylinePoints.size > 1
                // Order is van marker, drop-off marker, polyline, van location marker, then the
                // stops; the null entries are removed.
                return@map MapElements(
                    (
                        listOf(
                            currentLocationMarker,
                            dropoffMarker,
                            routePolyline,
                            currentLocationBearing,
                        ) + stopMarkers
                        ).filterNotNull(),
                )
            }

    /**
     * Casts the value to RoutePolyline, so it applies only to the polyline element.
     */
    private val MapElement<*>.polylinePoints: List<ViaLatLng?>
        get() = (this.value as RoutePolyline).polylinePoints

    /**
     * Turns the callback-based GetRouteRequest into a suspend call: the success callback resumes
     * with the response and the error callback resumes with the exception.
     */
    private suspend fun fetchRoute(routeId: String): GetRouteResponse {
        return suspendCancellableCoroutine {

            GetRouteRequest(
                credentialsRepository.credentials.orElse(null),
                cityManager.currentCityId,
                routeId,
                clientUtil.clientDetails,
                it::resume,
                it::resumeWithException,
            ).send()
        }
    }

    /**
     * Uses the route points from the current model state, so the new model must be stored before
     * this runs. With no points or a null bearing, the old subscription is still disposed but no
     * new projection starts.
     */
    private fun restartProjection(bearing: LocationBearing?) {
        projectionDisposable?.dispose()
        val mRoutePoints = vanRouteModelState.value?.routePoints ?: listOf()
        if (mRoutePoints.isNotEmpty() && bearing != null) {
            // The projection runs on the computation scheduler and its result is delivered on the
            // main thread; errors are only logged.
            projectionDisposable = RouteProjector(
                bearing,
                false,
                mRoutePoints,
            ).project()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> projectionResponse.value = response },
                    { error -> LOGGER.error(error.toString()) },
                )
        }
    }

    /**
     * Clearing the model makes mapElementsFlow emit an empty element list.
     */
    override fun clear() {
        this.vanRouteModelState.value = null
        this.projectionResponse.value = null
        this.setRouteShown(false)
        this.setTasksShown(false)
    }

    /**
     * For example, if the stored route is "A" and ACCEPTED, a heartbeat with "A" and no status is
     * skipped, while "A" with a different status fetches again.
     */
    override suspend fun updateRouteIfNeeded(newHeartbeat: HeartBeatResponse) {
        val currentRouteId = newHeartbeat.routeIdentifier
        val currentRideDetails = newHeartbeat.currentRideDetails
        val status = currentRideDetails?.rideStatus
        if (currentRouteId == routeId &&
            // a missing status does not count as a change
            (status == null || routeStatus == status)
            ) {
            return
        }
        try {
            val vanRouteModel = this.createVanRouteModel(currentRouteId, newHeartbeat)
            // The model is emitted before restartProjection because that method reads the route
            // points from this state.
            this.vanRouteModelState.emit(vanRouteModel)

            restartProjection(vanRouteModel.currentLocationBearing)
            // The id and status are stored only after a successful load, so the logged phase
            // reflects the new status.
            routeId = currentRouteId
            routeStatus = status
            logRouteRefresh(
                success = true,
                heartbeat = newHeartbeat,
                routePoints = vanRouteModel.routePoints,
                stopPoints = vanRouteModel.stopLocations,
            )
        } catch (e: CouldNotGetRiderCurrentRideRouteError) {
            // Clearing the id means the next heartbeat for this route tries the fetch again.
            routeId = null
            LOGGER.error(e.toString())
            logRouteRefresh(
                success = false,
                heartbeat = newHeartbeat,
                routePoints = null,
                stopPoints = null,
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed refresh.
            throw e
        } catch (e: Exception) {
            // For other errors routeId and routeStatus keep their earlier values.
            LOGGER.error(e.toString())
            logRouteRefresh(
                success = false,
                heartbeat = newHeartbeat,
                routePoints = null,
                stopPoints = null,
            )
        }
    }

    override val isRouteShown: Boolean
        get() = routeShown

    override val areTasksShown: Boolean
        get() = tasksShown

    /**
     * True whenever the stored model has a bearing, whether it came from the heartbeat or from
     * onBearingChanged.
     */
    override fun isVanShown(): Boolean = vanRouteModelState.value?.currentLocationBearing != null

    override fun onBearingChanged(bearing: LocationBearing?) {
        bearingState.value = bearing?.latLng
        // The model is copied only if one exists; tryEmit on a MutableStateFlow always succeeds.
        // The projection then restarts with the new bearing.
        vanRouteModelState.value?.copy(currentLocationBearing = bearing)
            ?.let {
                vanRouteModelState.tryEmit(it)
            }
        restartProjection(bearing)
    }

    companion object {
        /**
         * The logger is keyed on the interface class, not on this implementation.
         */
        private val LOGGER: ViaLogger = ViaLogger.getLogger(VanRouteRepository::class.java)
    }

    override fun getMapElements(): Flow<MapElements> {
        return this.mapElementsFlow
    }

    /**
     * Sets the routeShown flag.
     */
    fun setRouteShown(shown: Boolean) {
        this.routeShown = shown
    }

    /**
     * Sets the tasksShown flag.
     */
    fun setTasksShown(shown: Boolean) {
        this.tasksShown = shown
    }
}
