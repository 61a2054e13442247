package via.rider.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import via.rider.AppContainer
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.infra.logging.ViaLogger
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.repository.repository.RepositoriesContainer

/**
 * Polls the rider's heartbeat ("/ops/rider/heartbeat") while anyone collects [heartBeatFlow], and
 * answers the ride-phase questions from the last response.
 */
class HeartBeatManagerKT private constructor(private val api: HeartBeatApi) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val heartBeat = MutableStateFlow<HeartBeatResponse?>(null)

    /**
     * The ride id of the heartbeat before the last one, to tell a new ride from the same one.
     */
    private var previousRideId: Long? = null

    @get:JvmName("heartBeatStateFlow")
    val heartBeatFlow: StateFlow<HeartBeatResponse?> = heartBeat.asStateFlow()

    val rideStatus: RideStatus?
        get() = heartBeat.value?.currentRideDetails?.rideStatus

    init {
        scope.launch {
            heartBeat.subscriptionCount.map { it > 0 }.distinctUntilChanged().collectLatest { active ->
                while (active) {
                    poll(null)?.let { publish(it) }
                    delay(POLLING_INTERVAL_MILLIS)
                }
            }
        }
    }

    fun heartBeatFlow(): StateFlow<HeartBeatResponse?> = heartBeatFlow

    fun getHeartBeatFlow(): StateFlow<HeartBeatResponse?> = heartBeatFlow

    fun getHeartBeatResponse(): StateFlow<HeartBeatResponse?> = heartBeatFlow

    fun lastHeartBeat(): HeartBeatResponse? = heartBeat.value

    /**
     * Sends one heartbeat for the proposal; the response goes to [listener] on the main thread and,
     * when [publish] is set, to [heartBeatFlow] too.
     */
    fun sendHeartBeat(
        proposalId: Long,
        publish: Boolean,
        failureInvestigation: RequestFailureInvestigation,
        listener: ResponseListener<HeartBeatResponse>,
    ) {
        scope.launch {
            val response = poll(proposalId) ?: return@launch
            if (publish) {
                publish(response)
            }
            withContext(Dispatchers.Main) { listener.onResponse(response) }
        }
    }

    fun isInRide(): Boolean = rideStatus == RideStatus.BOARDED

    fun isWaitingForRide(): Boolean = rideStatus == RideStatus.ACCEPTED

    fun isWaitingForPickup(): Boolean = isWaitingForRide()

    fun isInPickup(): Boolean = isWaitingForRide()

    fun isTrackingVan(): Boolean = isWaitingForRide() || isInRide()

    /**
     * True while the ride is finished, and on the first heartbeat without the ride the one before
     * had (a cancelled ride).
     */
    fun isRideEnded(): Boolean =
        rideStatus == RideStatus.FINISHED || (previousRideId != null && heartBeat.value?.currentRideDetails == null)

    /**
     * True once a heartbeat has come and the rider has no ride going on or pending.
     */
    fun isOnboarding(): Boolean {
        val response = heartBeat.value ?: return false
        return response.currentRideDetails == null && response.pendingRideStatus == null
    }

    fun isSameRide(): Boolean {
        val rideId = heartBeat.value?.currentRideDetails?.rideId
        return rideId != null && rideId == previousRideId
    }

    /**
     * The addresses of the finished ride are dropped once no ride is going on any more.
     */
    fun shouldResetAddressState(): Boolean = isRideEnded() || isOnboarding()

    private fun publish(response: HeartBeatResponse) {
        previousRideId = heartBeat.value?.currentRideDetails?.rideId
        heartBeat.value = response
    }

    private suspend fun poll(proposalId: Long?): HeartBeatResponse? {
        val repositories = RepositoriesContainer.getInstance()
        val credentials = repositories.credentialsRepository.getCredentials().orElse(null) ?: return null
        return try {
            api.heartBeat(HeartBeatRequestBody(credentials, repositories.cityRepository.getCityId(), proposalId))
        } catch (e: Exception) {
            logger.warning("heartbeat failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val POLLING_INTERVAL_MILLIS = 5_000L
        private val logger = ViaLogger.getLogger(HeartBeatManagerKT::class.java)

        @Volatile
        private var instance: HeartBeatManagerKT? = null

        @JvmStatic
        fun getInstance(): HeartBeatManagerKT = instance ?: synchronized(this) {
            instance ?: HeartBeatManagerKT(AppContainer.getInstance().retrofit.create(HeartBeatApi::class.java))
                .also { instance = it }
        }
    }
}
