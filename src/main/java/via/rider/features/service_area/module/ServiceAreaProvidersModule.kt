/*
 * Hilt bindings for the service area feature. The polygon state comes from
 * PolygonsUpdateDelegateModule instead of being built here, so injected and non-injected code see
 * one delegate. The network repositories are singletons that create their Retrofit services from
 * AppContainer's shared instance. PolygonsRepository and GetPolygonsUseCase are singletons, so the
 * stored service area is shared by all callers.
 */
package via.rider.features.service_area.module

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.AppContainer
import via.rider.features.city.CityManager
import via.rider.features.service_area.mapper.ServiceAreaMapper
import via.rider.features.service_area.repo.manual_selection.ManualSelectionApi
import via.rider.features.service_area.repo.manual_selection.ManualSelectionOptionsRepository
import via.rider.features.service_area.repo.polygons.PolygonsApi
import via.rider.features.service_area.repo.polygons.PolygonsRepository
import via.rider.features.service_area.repo.polygons.RemotePolygonsRepository
import via.rider.features.service_area.usecase.GetPolygonsUseCase
import via.rider.features.service_area.usecase.IsLocationInPermittedZoneUseCase
import via.rider.features.service_area.usecase.MoveCameraAfterPointSetUseCase
import via.rider.features.service_area.usecase.UpdatePolygonBlockerByOriginLocationUseCase
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate
import via.rider.repository.CredentialsRepository

@Module
@InstallIn(SingletonComponent::class)
object ServiceAreaProvidersModule {
    /**
     * This binding is unscoped, yet it always returns the same object because the module method
     * hands back its lazy singleton.
     */
    @Provides
    fun polygonsUpdateDelegate(): PolygonsUpdateDelegate = PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate()

    @Provides
    fun serviceAreaMapper(): ServiceAreaMapper = ServiceAreaMapper()

    /**
     * Unscoped: each injection gets a new use case whose only state is the shared delegate.
     */
    @Provides
    fun isLocationInPermittedZone(delegate: PolygonsUpdateDelegate) = IsLocationInPermittedZoneUseCase(delegate)

    /**
     * Has no dependencies and no fields, so a new instance for each injection is enough.
     */
    @Provides
    fun moveCameraAfterPointSet() = MoveCameraAfterPointSetUseCase()

    @Provides
    fun updatePolygonBlockerByOriginLocation(delegate: PolygonsUpdateDelegate) =
        UpdatePolygonBlockerByOriginLocationUseCase(delegate)

    /**
     * The Retrofit service is created once, when this singleton is first injected.
     */
    @Provides
    @Singleton
    fun manualSelectionOptionsRepository(credentialsRepository: CredentialsRepository) =
        ManualSelectionOptionsRepository(
            AppContainer.getInstance().retrofit.create(ManualSelectionApi::class.java),
            credentialsRepository
        )

    @Provides
    @Singleton
    fun polygonsRepository() = PolygonsRepository()

    /**
     * Captures the CityManager so that every fetch reads the city id that is current at call time.
     */
    @Provides
    @Singleton
    fun remotePolygonsRepository(credentialsRepository: CredentialsRepository, cityManager: CityManager) =
        RemotePolygonsRepository(
            AppContainer.getInstance().retrofit.create(PolygonsApi::class.java),
            credentialsRepository,
            cityManager
        )

    /**
     * Gets the same repository instances as every other consumer, so a save here is visible to the
     * other readers of the repository.
     */
    @Provides
    @Singleton
    fun getPolygonsUseCase(polygonsRepository: PolygonsRepository, remotePolygonsRepository: RemotePolygonsRepository) =
        GetPolygonsUseCase(polygonsRepository, remotePolygonsRepository)
}
