/*
 * Provides the one app-wide ExtraPassengersRepository that ExtraPassengersModule's entry point
 * hands out.
 */
package via.rider.features.extra_passengers.di.module

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository
import via.rider.managers.ConcessionPlusOneResponseManager

@Module
@InstallIn(SingletonComponent::class)
object ExtraPassengersProvidersModule {
    @Provides
    @Singleton
    fun extraPassengersRepository(plusOneResponseManager: ConcessionPlusOneResponseManager) =
        ExtraPassengersRepository(plusOneResponseManager)
}
