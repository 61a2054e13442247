/*
 * A Hilt entry point that lets code without injection pull the singleton ExtraPassengersRepository
 * and the feature toggle repository from the application's component. Its static helpers wrap
 * those lookups for Java callers.
 */
package via.rider.features.extra_passengers.di.module

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.repository.LocalFeatureToggleRepository

/**
 * Reaches the booking flow's [ExtraPassengersRepository] and says whether riders may add passengers.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ExtraPassengersModule {
    fun extraPassengersRepository(): ExtraPassengersRepository

    fun featureToggleRepository(): LocalFeatureToggleRepository

    /**
     * Reads the toggle on each access, so its values follow later changes in the toggle
     * repository.
     */
    class Feature(private val featureToggleRepository: LocalFeatureToggleRepository) {
        /**
         * More than one passenger is allowed in the current city.
         */
        val isEnabled: Boolean
            get() = maxPassengersCount > 1

        /**
         * isEnabled derives from this value: a maximum of 1 turns the feature off, and 2 or more
         * turns it on.
         */
        val maxPassengersCount: Int
            get() = featureToggleRepository.maxAllowedPassengersCount
    }

    companion object {
        /**
         * Builds a new Feature on each call, bound to the application instance rather than to a
         * caller's context.
         */
        @JvmStatic
        fun getInstance(): Feature = Feature(
            EntryPoints.get(ViaRiderApplication.getInstance(), ExtraPassengersModule::class.java).featureToggleRepository()
        )

        @JvmStatic
        fun get(context: Context): ExtraPassengersRepository =
            EntryPoints.get(context.applicationContext, ExtraPassengersModule::class.java).extraPassengersRepository()

        @JvmStatic
        fun provideRepository(context: Context): ExtraPassengersRepository = get(context)

        @JvmStatic
        fun getExtraPassengersRepository(context: Context): ExtraPassengersRepository = get(context)
    }
}
