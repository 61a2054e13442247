/*
 * Keeps the last share-configuration response as JSON in a private SharedPreferences file through
 * PreferencesJson, and reads it back as the same response type.
 */
package via.rider.repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import via.rider.frontend.response.GetShareConfigurationsResponse

/**
 * What the rider shares to invite friends (texts, promo code), as the city's share
 * configuration gave it.
 */
class ShareConfigurationRepository @Inject constructor(@ApplicationContext context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getSharingResponse(): GetShareConfigurationsResponse? =
        PreferencesJson.read(preferences, SHARING_KEY, GetShareConfigurationsResponse::class.java)

    fun save(response: GetShareConfigurationsResponse?) {
        PreferencesJson.write(preferences, SHARING_KEY, response)
    }

    private companion object {
        const val PREFERENCES_NAME = "via.rider.repository.ShareConfigurationRepository"
        /**
         * One key holds the whole response, so each save replaces the previous one.
         */
        const val SHARING_KEY = "share_configurations"
    }
}
