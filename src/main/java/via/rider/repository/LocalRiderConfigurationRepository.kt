package via.rider.repository

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import via.rider.frontend.entity.rider.dynamicmenu.MenuItem
import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.infra.logging.ViaLogger

/**
 * The rider configuration of the current city, as the last configuration response gave it.
 */
class LocalRiderConfigurationRepository private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Volatile
    private var response: GetRiderConfigurationResponse? =
        PreferencesJson.read(preferences, CONFIGURATION_KEY, GetRiderConfigurationResponse::class.java)

    @Volatile
    private var tree: JsonNode? = PreferencesJson.readTree(preferences, CONFIGURATION_KEY)

    @get:JvmName("appConfigurationMapOfResponse")
    val appConfigurationMap
        get() = response?.appConfigurationMap

    fun getAppConfigurationMap() = appConfigurationMap

    fun getSignUpConfigurations() = response?.signUpConfigurations

    /** The support chat's account key comes with the configuration and is kept with the credentials. */
    fun save(response: GetRiderConfigurationResponse) {
        this.response = response
        tree = PreferencesJson.MAPPER.valueToTree(response)
        PreferencesJson.write(preferences, CONFIGURATION_KEY, response)
        CredentialsRepository(context).setSunshineChatAccountKey(response.sunshineChatAccountKey)
    }

    fun onConfigurationReceived() {
        logger.info("rider configuration received")
    }

    /**
     * The last stored configuration stays in use when no new one could be fetched.
     */
    fun onAllRetriesFailed() {
        logger.warning("rider configuration not fetched; using the stored one: ${response != null}")
    }

    fun getMenu(): List<MenuItem> = response?.menu.orEmpty()

    fun isMenuExists(): Boolean = tree?.path("menu")?.let { !it.isMissingNode && !it.isNull && !it.isEmpty } == true

    fun isFreeRidesEnabled(): Boolean = tree?.path("free_rides_enabled")?.asBoolean(false) == true

    fun isInboxEnabled(): Boolean = tree?.path("inbox_enabled")?.asBoolean(false) == true

    /** The server's toolbar title for a screen's key, null when it sent none. */
    fun getToolbarTitle(key: String?): String? = key?.let { response?.toolbarTitles?.get(it) }

    fun getSubscriptionTermsOfUseLink(): String? = response?.subscriptionTermsOfUseLink

    fun getHelpCenterUrl(): String? = response?.helpCenterUrl

    /**
     * A flag of the app configuration map, off when the server did not send it.
     */
    fun isAppConfigurationEnabled(name: String): Boolean =
        tree?.path(APP_CONFIGURATION_MAP)?.path(name)?.asBoolean(false) == true

    companion object {
        private const val PREFERENCES_NAME = "via.rider.repository.LocalRiderConfigurationRepository"
        private const val CONFIGURATION_KEY = "rider_configuration"
        private const val APP_CONFIGURATION_MAP = "app_configuration_map"
        private val logger = ViaLogger.getLogger(LocalRiderConfigurationRepository::class.java)

        @Volatile
        private var instance: LocalRiderConfigurationRepository? = null

        @JvmStatic
        fun getInstance(context: Context): LocalRiderConfigurationRepository = instance ?: synchronized(this) {
            instance ?: LocalRiderConfigurationRepository(context.applicationContext).also { instance = it }
        }
    }
}
