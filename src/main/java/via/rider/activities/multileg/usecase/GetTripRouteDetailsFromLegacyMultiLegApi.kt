package via.rider.activities.multileg.usecase

import android.content.Context
import via.rider.activities.multileg.MultiLegRepository
import via.rider.features.trip_details.mapper.TripRouteMapper
import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.MultilegProposalResponse

/**
 * Loads the legs of a proposal for the multi-leg details view, which reads the raw response beside
 * the mapped trip details.
 */
class GetTripRouteDetailsFromLegacyMultiLegApi(
    private val multiLegRepository: MultiLegRepository,
    private val tripRouteMapper: TripRouteMapper,
) {
    suspend fun execute(
        @Suppress("UNUSED_PARAMETER") context: Context,
        proposalId: String,
        proposalType: String?,
        rideStatus: RideStatus?,
        requestLiveEta: Boolean,
    ): Pair<MultilegProposalResponse, TripDetailsUIModel> {
        val response = multiLegRepository.getLegs(proposalId, proposalType, rideStatus, requestLiveEta)
        return response to tripRouteMapper.map(response, proposalId, rideStatus)
    }
}
