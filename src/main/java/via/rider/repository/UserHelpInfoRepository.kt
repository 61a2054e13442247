package via.rider.repository

import android.content.Context
import com.fasterxml.jackson.annotation.JsonProperty
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * What the help centre needs to know of each rider who used this device, by rider id.
 */
class UserHelpInfoRepository @Inject constructor(@ApplicationContext context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getUserHelpInfoById(userId: Long): UserHelpInfo? =
        PreferencesJson.read(preferences, userId.toString(), UserHelpInfo::class.java)

    fun updateUserHelpInfo(userId: Long, userHelpInfo: UserHelpInfo) {
        PreferencesJson.write(preferences, userId.toString(), userHelpInfo)
    }

    /**
     * [lastRideId] is -1 when the rider has no ride to ask about.
     */
    data class UserHelpInfo(@JsonProperty("last_ride_id") var lastRideId: Long = -1)

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.UserHelpInfoRepository"
    }
}
