/*
 * Tells Hilt how to build the app-wide RemoteRiderConfigurationRepository, so every injection
 * point receives one shared instance.
 */
package via.rider.features.common.repository

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.features.city.CityManager
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

/**
 * The binding behind [RemoteRiderConfigurationRepositoryProvider].
 */
@Module
@InstallIn(SingletonComponent::class)
object RemoteRiderConfigurationRepositoryModule {
    @Provides
    @Singleton
    fun remoteRiderConfigurationRepository(
        credentialsRepository: CredentialsRepository,
        cityManager: CityManager,
        clientUtil: ClientUtil,
        flexityReaderConfigRepository: FlexityReaderConfigRepository,
    ): RemoteRiderConfigurationRepository =
        RemoteRiderConfigurationRepository(credentialsRepository, cityManager, clientUtil, flexityReaderConfigRepository)
}
