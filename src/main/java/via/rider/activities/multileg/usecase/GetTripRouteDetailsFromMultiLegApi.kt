package via.rider.activities.multileg.usecase

import android.content.Context
import via.rider.activities.multileg.MultiLegRepository
import via.rider.features.trip_details.mapper.TripRouteMapper
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.MultilegProposalResponse

/**
 * Loads the legs of a proposal and maps them for the trip details. [Params.onStart] is called
 * before the request, [Params.callback] with the raw response before it is mapped.
 */
class GetTripRouteDetailsFromMultiLegApi(
    private val multiLegRepository: MultiLegRepository,
    private val tripRouteMapper: TripRouteMapper,
) {
    data class Params(
        val context: Context,
        val proposalId: String,
        val proposalType: String?,
        val rideStatus: RideStatus?,
        val requestLiveEta: Boolean,
        val onStart: (() -> Unit)?,
        val callback: (MultilegProposalResponse) -> Unit,
    )

    suspend fun execute(params: Params): TripDetailsUIModel {
        params.onStart?.invoke()
        val response = multiLegRepository.getLegs(params.proposalId, params.proposalType, params.rideStatus, params.requestLiveEta)
        params.callback(response)
        return tripRouteMapper.map(response, params.proposalId, params.rideStatus)
    }
}
