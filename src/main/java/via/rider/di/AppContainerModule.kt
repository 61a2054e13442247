/*
 * Lets Hilt inject the FlexityReaderConfigRepository held by the AppContainer singleton; the
 * provider is unscoped, so it reads AppContainer again on every injection.
 */
package via.rider.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.AppContainer
import via.rider.features.flexity_reader.FlexityReaderConfigRepository

/**
 * Hands the objects of [AppContainer] to Hilt.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppContainerModule {
    @Provides
    fun flexityReaderConfigRepository(): FlexityReaderConfigRepository =
        AppContainer.getInstance().flexityReaderConfigRepository
}
