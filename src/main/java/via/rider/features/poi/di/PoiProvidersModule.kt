/*
 * Tells Hilt how to build the POI classes once per application. PoiApi is created from
 * AppContainer's shared Retrofit instance, and every repository and service is built around that
 * one PoiApi plus the credentials and city sources. PoiRepository receives the same
 * PoiTypesRepository singleton, so the zoom filtering and any other reader of the types share one
 * cache.
 */
package via.rider.features.poi.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.AppContainer
import via.rider.features.city.CityManager
import via.rider.features.poi.repository.PoiApi
import via.rider.features.poi.repository.PoiRepository
import via.rider.features.poi.repository.PoiService
import via.rider.features.poi.repository.PoiTypesRepository
import via.rider.repository.CredentialsRepository

@Module
@InstallIn(SingletonComponent::class)
object PoiProvidersModule {
    @Provides
    @Singleton
    fun poiApi(): PoiApi = AppContainer.getInstance().retrofit.create(PoiApi::class.java)

    @Provides
    @Singleton
    fun poiTypesRepository(api: PoiApi, credentialsRepository: CredentialsRepository, cityManager: CityManager) =
        PoiTypesRepository(api, credentialsRepository, cityManager)

    @Provides
    @Singleton
    fun poiRepository(
        api: PoiApi,
        poiTypesRepository: PoiTypesRepository,
        credentialsRepository: CredentialsRepository,
        cityManager: CityManager
    ) = PoiRepository(api, poiTypesRepository, credentialsRepository, cityManager)

    @Provides
    @Singleton
    fun poiService(api: PoiApi, credentialsRepository: CredentialsRepository, cityManager: CityManager) =
        PoiService(api, credentialsRepository, cityManager)
}
