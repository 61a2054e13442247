package via.rider.activities.multileg.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.AppContainer
import via.rider.activities.multileg.MultiLegApi
import via.rider.activities.multileg.MultiLegRepository
import via.rider.activities.multileg.usecase.GetTripRouteDetailsFromLegacyMultiLegApi
import via.rider.activities.multileg.usecase.GetTripRouteDetailsFromMultiLegApi
import via.rider.features.cancellation.use_case.IsCancellationReasonsEnableUseCase
import via.rider.features.city.CityManager
import via.rider.features.feedback.FeedbackRepository
import via.rider.features.im_late.mapper.ImLateDataObjectMapper
import via.rider.features.trip_details.mapper.TripDetailsMapElementsMapper
import via.rider.features.trip_details.mapper.TripRouteMapper
import via.rider.features.trip_details.usecase.zoom_handling.HandleZoom
import via.rider.features.trip_details.usecase.zoom_handling.ZoomOnFirstStopAndLocation
import via.rider.features.van_route.VanRouteRepository
import via.rider.features.van_route.VanRouteRepositoryImpl
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalRiderConfigurationRepository
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.ClientUtil

/**
 * What the trip details, the multi-leg details and the ride feedback are built from.
 */
@Module
@InstallIn(SingletonComponent::class)
object TripDetailsProvidersModule {
    /**
     * Created from the app container's Retrofit instance, so the base URL and client settings are
     * whatever that instance holds.
     */
    @Provides
    @Singleton
    fun multiLegApi(): MultiLegApi = AppContainer.getInstance().retrofit.create(MultiLegApi::class.java)

    /**
     * A single shared instance matters because the repository keeps the current trip's leg types,
     * leg modes and loaded flag in memory. Separate copies would each hold their own state.
     */
    @Provides
    @Singleton
    fun multiLegRepository(credentialsRepository: CredentialsRepository, cityManager: CityManager, api: MultiLegApi) =
        MultiLegRepository(credentialsRepository, cityManager, api)

    @Provides
    fun tripRouteMapper() = TripRouteMapper()

    /**
     * This use case and the legacy one below get the same singleton repository and a fresh mapper
     * each. They differ only in how they return the raw response.
     */
    @Provides
    fun getTripRouteDetailsFromMultiLegApi(multiLegRepository: MultiLegRepository, tripRouteMapper: TripRouteMapper) =
        GetTripRouteDetailsFromMultiLegApi(multiLegRepository, tripRouteMapper)

    @Provides
    fun getTripRouteDetailsFromLegacyMultiLegApi(multiLegRepository: MultiLegRepository, tripRouteMapper: TripRouteMapper) =
        GetTripRouteDetailsFromLegacyMultiLegApi(multiLegRepository, tripRouteMapper)

    @Provides
    fun imLateDataObjectMapper() = ImLateDataObjectMapper()

    @Provides
    fun tripDetailsMapElementsMapper() = TripDetailsMapElementsMapper()

    /**
     * The SQL repository comes from RepositoriesContainer when this is injected, not from Hilt.
     */
    @Provides
    fun feedbackRepository() = FeedbackRepository(RepositoriesContainer.getInstance().rideFeedbackSQLRepository)

    @Provides
    fun handleZoom() = HandleZoom()

    @Provides
    fun zoomOnFirstStopAndLocation() = ZoomOnFirstStopAndLocation()

    /**
     * Takes the application context, so this singleton never holds on to an activity.
     */
    @Provides
    @Singleton
    fun vanRouteRepository(
        @ApplicationContext context: Context,
        credentialsRepository: CredentialsRepository,
        cityManager: CityManager,
        clientUtil: ClientUtil,
    ): VanRouteRepository = VanRouteRepositoryImpl(context, credentialsRepository, cityManager, clientUtil)

    @Provides
    fun isCancellationReasonsEnableUseCase(configurationRepository: LocalRiderConfigurationRepository) =
        IsCancellationReasonsEnableUseCase(configurationRepository)

    /**
     * Hilt does not scope this; whether callers share one object depends on what getInstance()
     * returns.
     */
    @Provides
    fun rideScheduleRepository(): RideScheduleRepository = RideScheduleRepository.getInstance()
}
