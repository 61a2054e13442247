package via.rider.features.splash.usecase

import android.content.Context
import via.rider.util.CitySynchronizer

/**
 * Requests the feature toggles; they are stored when they arrive, so the splash does not wait.
 */
class GetFeatureTogglesUseCase(private val context: Context) {
    @Suppress("UNUSED_PARAMETER")
    fun execute(force: Boolean) = CitySynchronizer.loadFeatureToggles(context)
}
