package via.rider.activities.multileg

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import via.rider.features.city.CityManager
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.CancelPrescheduledRecurringSeriesRideResponse
import via.rider.frontend.response.GetCancellationDetailsResponse
import via.rider.frontend.response.MultilegProposalResponse
import via.rider.infra.frontend.error.APIError
import via.rider.repository.CredentialsRepository
import kotlin.coroutines.cancellation.CancellationException

/**
 * The legs of the rider's multi-leg trip: fetched per proposal, and the leg types and modes of the
 * trip in progress once they are known. Cancelling a booked ride goes through here too. Server
 * failures reach callers as [APIError].
 */
class MultiLegRepository(
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
    private val api: MultiLegApi,
) {
    private val loaded = MutableLiveData(false)
    private var legTypes: List<String> = emptyList()
    private var legModes: List<String> = emptyList()

    /**
     * True once the legs of the current trip are known.
     */
    fun multiLegLoadedState(): LiveData<Boolean> = loaded

    fun getLegTypes(): List<String> = legTypes

    fun getLegModes(): List<String> = legModes

    fun updateLegs(types: List<String>, modes: List<String>) {
        legTypes = types
        legModes = modes
        loaded.postValue(types.isNotEmpty())
    }

    suspend fun getLegs(
        proposalId: String,
        proposalType: String?,
        rideStatus: RideStatus?,
        requestLiveEta: Boolean,
    ): MultilegProposalResponse = call {
        api.getLegsDetails(
            LegsDetailsRequestBody(whoAmI(), cityManager.currentCityId, proposalId, proposalType, rideStatus, requestLiveEta)
        )
    }

    suspend fun cancelRide(
        @Suppress("UNUSED_PARAMETER") context: Context,
        rideId: Long,
        cancellationReasonText: String?,
    ): CancelPrescheduledRecurringSeriesRideResponse {
        val response = call {
            api.cancelRide(CancelRideRequestBody(whoAmI(), cityManager.currentCityId, rideId, cancellationReasonText))
        }
        updateLegs(emptyList(), emptyList())
        return response
    }

    /**
     * What cancelling the ride would cost the rider now.
     */
    suspend fun getCancellationDetails(rideId: Long): GetCancellationDetailsResponse = call {
        api.getCancellationDetails(CancelRideRequestBody(whoAmI(), cityManager.currentCityId, rideId, null))
    }

    private fun whoAmI() = credentialsRepository.getCredentials().orElse(null)

    private suspend fun <T> call(request: suspend () -> T): T = try {
        request()
    } catch (e: APIError) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw APIError(e.message)
    }
}
