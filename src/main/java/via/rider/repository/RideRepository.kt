/*
 * Reads the current ride id from the last heartbeat, finds a ride awaiting feedback through
 * RideFeedbackSQLRepository, and calls RideApi for post-ride data and feedback. Both network calls
 * go through call, which lets APIError and coroutine cancellation pass through and wraps any other
 * exception. Credentials and the current city are read again on each call.
 */
package via.rider.repository

import java.util.Optional
import kotlin.coroutines.cancellation.CancellationException
import via.rider.features.city.CityManager
import via.rider.frontend.entity.ride.RideLabel
import via.rider.frontend.response.AddRideFeedbackResponse
import via.rider.frontend.response.PostRideDataResponse
import via.rider.infra.frontend.error.APIError
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.RideFeedbackParcel

/**
 * The rider's current ride as the heartbeat reports it, and the feedback on finished rides.
 * Server failures reach callers as [APIError].
 */
class RideRepository(
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
    private val rideFeedbackSQLRepository: RideFeedbackSQLRepository,
    private val rideApi: RideApi,
) {
    /**
     * Recomputed on each read from the latest heartbeat. It is empty when there is no heartbeat or
     * the heartbeat reports no current ride.
     */
    val rideId: Optional<Long>
        get() = Optional.ofNullable(HeartBeatManagerKT.getInstance().lastHeartBeat()?.currentRideDetails?.rideId)

    /**
     * The ride a heartbeat last reported finished, while its feedback is not sent.
     */
    fun getPendingRideFeedback(): RideFeedbackParcel? =
        rideFeedbackSQLRepository.getPendingRideId(HeartBeatManagerKT.getInstance().lastHeartBeat())?.let { RideFeedbackParcel(it) }

    suspend fun getPostRideData(rideId: Long): PostRideDataResponse? = call {
        rideApi.getPostRideData(PostRideDataRequestBody(whoAmI(), cityManager.currentCityId, rideId))
    }

    suspend fun addRideFeedback(
        parcel: RideFeedbackParcel,
        rating: Int?,
        comment: String?,
        labels: List<RideLabel>?,
        selectedTipPos: Int?,
        customAmount: Int?,
    ): AddRideFeedbackResponse? = call {
        rideApi.addRideFeedback(
            RideFeedbackRequestBody(
                whoAmI(), cityManager.currentCityId, parcel.rideId, rating, comment, labels, selectedTipPos, customAmount
            )
        )
    }

    /**
     * Missing credentials give a null asker, which both request bodies accept.
     */
    private fun whoAmI() = credentialsRepository.getCredentials().orElse(null)

    private suspend fun <T> call(request: suspend () -> T): T = try {
        request()
    } catch (e: APIError) {
        // Rethrown as is, so an APIError is never wrapped a second time.
        throw e
    } catch (e: CancellationException) {
        // Wrapping it would turn a cancellation into an ordinary failure, and the coroutine would
        // no longer see that it was cancelled.
        throw e
    } catch (e: Exception) {
        // Only the message is kept. The original exception's type and stack trace do not reach the
        // caller.
        throw APIError(e.message)
    }
}
