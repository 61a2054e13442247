package via.rider.features.settings.di

import via.rider.managers.SettingsManager
import via.rider.repository.repository.RepositoriesContainer

/**
 * Hands out the app's settings manager (the rider configuration's flags).
 */
object SettingsModule {
    @JvmStatic
    fun getSettingsManager(): SettingsManager = RepositoriesContainer.getInstance().settingsManager

    @JvmStatic
    fun getInstance(): SettingsManager = getSettingsManager()
}
