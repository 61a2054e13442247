package via.rider.repository

import android.content.Context
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.response.HeartBeatResponse

/**
 * The rides whose feedback was sent, so the rider is not asked twice, and the finished ride still waiting for it.
 */
class RideFeedbackSQLRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isFeedbackSent(rideId: Long): Boolean =
        preferences.getStringSet(SENT_RIDE_IDS_KEY, emptySet())!!.contains(rideId.toString())

    fun setFeedbackSent(rideId: Long) {
        val sent = preferences.getStringSet(SENT_RIDE_IDS_KEY, emptySet())!! + rideId.toString()
        preferences.edit().putStringSet(SENT_RIDE_IDS_KEY, sent).apply()
    }

    /**
     * The ride that [heartBeat] reports finished is kept as waiting for its feedback, past later heartbeats
     * without it; the ride waiting, or null once its feedback is sent.
     */
    fun getPendingRideId(heartBeat: HeartBeatResponse?): Long? {
        val rideDetails = heartBeat?.currentRideDetails
        if (rideDetails?.rideStatus == RideStatus.FINISHED) {
            rideDetails.rideId?.let { preferences.edit().putLong(PENDING_RIDE_ID_KEY, it).apply() }
        }
        return preferences.getLong(PENDING_RIDE_ID_KEY, NO_RIDE).takeIf { it != NO_RIDE && !isFeedbackSent(it) }
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.RideFeedbackSQLRepository"
        const val SENT_RIDE_IDS_KEY = "sent_ride_ids"
        const val PENDING_RIDE_ID_KEY = "pending_ride_id"
        const val NO_RIDE = -1L
    }
}
