/*
 * Wires the splash loading graph into Hilt's singleton component. It provides three objects: the
 * container of load use cases, the logged-in data loader built on that container, and the top
 * splash use case built on both. Dagger resolves them in dependency order. None of the three
 * providers is scoped, so each injection builds fresh instances of the returned object and of
 * everything constructed inline here. Several collaborators, such as the heartbeat, POI, seasonal
 * theme, Leanplum and authentication helpers, are created directly in these functions.
 */
package via.rider.features.splash.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import via.rider.AppContainer
import via.rider.account.data_manager.AccountManager
import via.rider.features.authentication.AuthenticationClient
import via.rider.features.city.CityManager
import via.rider.features.poi.repository.PoiTypesRepository
import via.rider.features.service_area.usecase.GetPolygonsUseCase
import via.rider.features.splash.usecase.GetPoiTypesForSplashUseCase
import via.rider.features.splash.usecase.LoadAppDataContainer
import via.rider.features.splash.usecase.LoadLoggedInUserDataUseCase
import via.rider.features.splash.usecase.LoadSplashUseCase
import via.rider.features.splash.usecase.data.GetHeartbeatUseCase
import via.rider.features.splash.usecase.data.LeanplumVariablesManager
import via.rider.features.splash.usecase.data.SeasonalThemeManager
import via.rider.managers.HeartBeatApi
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalRiderConfigurationRepository

@Module
@InstallIn(SingletonComponent::class)
object SplashModule {
    /**
     * The heartbeat use case gets its API from the retrofit instance read from AppContainer's
     * singleton at provision time. The POI use case wraps the injected repository. The polygons
     * use case is passed through as injected.
     */
    @Provides
    fun loadAppDataContainer(
        @ApplicationContext context: Context,
        getPolygonsUseCase: GetPolygonsUseCase,
        credentialsRepository: CredentialsRepository,
        cityManager: CityManager,
        poiTypesRepository: PoiTypesRepository,
    ) = LoadAppDataContainer(
        context,
        getPolygonsUseCase,
        GetHeartbeatUseCase(
            AppContainer.getInstance().retrofit.create(HeartBeatApi::class.java),
            credentialsRepository,
            cityManager
        ),
        GetPoiTypesForSplashUseCase(poiTypesRepository)
    )

    /**
     * Receives a container from the provider above. The seasonal theme and Leanplum helpers are
     * new objects on every provision.
     */
    @Provides
    fun loadLoggedInUserDataUseCase(
        @ApplicationContext context: Context,
        loadAppDataContainer: LoadAppDataContainer,
        accountManager: AccountManager,
    ) = LoadLoggedInUserDataUseCase(
        context,
        loadAppDataContainer,
        SeasonalThemeManager(),
        LeanplumVariablesManager(),
        accountManager
    )

    /**
     * Top of the graph. Requesting it provisions both providers above, and the authentication
     * client is created anew on each call.
     */
    @Provides
    fun loadSplashUseCase(
        credentialsRepository: CredentialsRepository,
        loadAppDataContainer: LoadAppDataContainer,
        loadLoggedInUserDataUseCase: LoadLoggedInUserDataUseCase,
        configurationRepository: LocalRiderConfigurationRepository,
    ) = LoadSplashUseCase(
        credentialsRepository,
        loadAppDataContainer,
        loadLoggedInUserDataUseCase,
        AuthenticationClient(),
        configurationRepository
    )
}
