package via.rider.features.feedback

import via.rider.features.trip_details.model.TripDetailsUIModel
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse
import via.rider.repository.RideFeedbackSQLRepository

/**
 * Whether a finished ride still waits for the rider's rating.
 */
class FeedbackRepository(private val rideFeedbackSQLRepository: RideFeedbackSQLRepository) {

    /**
     * True from the heartbeat that reports a ride finished until its feedback is sent.
     */
    fun hasPendingFeedback(heartBeat: HeartBeatResponse?): Boolean =
        rideFeedbackSQLRepository.getPendingRideId(heartBeat) != null

    /**
     * True when the trip shown is a finished ride that was not rated yet.
     */
    fun canShowRateFlow(tripDetails: TripDetailsUIModel): Boolean {
        val rideId = tripDetails.rideId ?: return false
        return tripDetails.rideStatus == RideStatus.FINISHED && !rideFeedbackSQLRepository.isFeedbackSent(rideId)
    }

    /**
     * The feedback state of the trip for analytics: "pending", "sent", or null for a trip that is
     * not a finished ride.
     */
    fun getFeedbackInfo(tripDetails: TripDetailsUIModel): String? {
        val rideId = tripDetails.rideId ?: return null
        if (tripDetails.rideStatus != RideStatus.FINISHED) return null
        return if (rideFeedbackSQLRepository.isFeedbackSent(rideId)) "sent" else "pending"
    }
}
