package via.rider.features.splash.usecase.data

import android.content.Context
import via.rider.repository.SeasonalConfigRepository

/**
 * Reads the seasonal map style once, so the home map opens with it ready.
 */
class SeasonalThemeManager {
    fun execute(context: Context): String? = SeasonalConfigRepository.getInstance().getMapStyle(context)
}
