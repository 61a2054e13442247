/*
 * Lets code outside Hilt injection reach the singleton-component LocalFeatureToggleRepository
 * through the application instance.
 */
package via.rider.features.splash.usecase.entry_points

import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication
import via.rider.repository.LocalFeatureToggleRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface FeatureToggleEntryPoints {
    /**
     * Both getters declare the same type, so Dagger serves each from the same binding.
     */
    fun getFeatureToggleRepository(): LocalFeatureToggleRepository

    fun getLocalFeatureToggleRepository(): LocalFeatureToggleRepository

    companion object {
        @JvmStatic
        fun get(): FeatureToggleEntryPoints =
            EntryPoints.get(ViaRiderApplication.getInstance(), FeatureToggleEntryPoints::class.java)

        /**
         * Alias of get(). Each call looks the entry point up on the application again.
         */
        @JvmStatic
        fun getInstance(): FeatureToggleEntryPoints = get()
    }
}
