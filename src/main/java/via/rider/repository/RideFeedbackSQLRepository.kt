package via.rider.repository

import android.content.Context

/**
 * The rides whose feedback was sent, so the rider is not asked twice.
 */
class RideFeedbackSQLRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isFeedbackSent(rideId: Long): Boolean =
        preferences.getStringSet(SENT_RIDE_IDS_KEY, emptySet())!!.contains(rideId.toString())

    fun setFeedbackSent(rideId: Long) {
        val sent = preferences.getStringSet(SENT_RIDE_IDS_KEY, emptySet())!! + rideId.toString()
        preferences.edit().putStringSet(SENT_RIDE_IDS_KEY, sent).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.RideFeedbackSQLRepository"
        const val SENT_RIDE_IDS_KEY = "sent_ride_ids"
    }
}
