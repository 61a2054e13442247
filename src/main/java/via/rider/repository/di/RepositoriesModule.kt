/*
 * Hilt providers in the singleton component that carry no scope annotation, so Hilt calls the
 * method again for each injection. Each method only forwards to an existing accessor: most go to
 * RepositoriesContainer.getInstance(), and the rest go to a class's own static getter. An injected
 * value is therefore the same object only as long as that accessor keeps returning it, for example
 * a lazy container property until the container is replaced.
 */
package via.rider.repository.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import via.rider.account.data_manager.AccountManager
import via.rider.features.city.CityManager
import via.rider.managers.ConcessionPlusOneResponseManager
import via.rider.managers.HeartBeatManager
import via.rider.managers.HeartBeatManagerKT
import via.rider.managers.SessionManager
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.LocalRiderConfigurationRepository
import via.rider.repository.RideRepository
import via.rider.repository.RiderConsentStatusRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.ClientUtil

/**
 * Hands the repositories and managers of [RepositoriesContainer] to Hilt, so injected and looked-up
 * callers share one instance of each.
 */
@Module
@InstallIn(SingletonComponent::class)
object RepositoriesModule {
    @Provides
    fun credentialsRepository(): CredentialsRepository = RepositoriesContainer.getInstance().credentialsRepository

    /**
     * The container's CityRepository is handed out under the CityManager type, so both names
     * resolve to that one object.
     */
    @Provides
    fun cityManager(): CityManager = RepositoriesContainer.getInstance().cityRepository

    @Provides
    fun clientUtil(): ClientUtil = RepositoriesContainer.getInstance().clientUtil

    @Provides
    fun localFeatureToggleRepository(): LocalFeatureToggleRepository =
        RepositoriesContainer.getInstance().featureToggleRepository

    /**
     * Each call reads through the container's plain getter, which asks
     * LocalRiderConfigurationRepository.getInstance(context) anew rather than returning a cached
     * copy.
     */
    @Provides
    fun localRiderConfigurationRepository(): LocalRiderConfigurationRepository =
        RepositoriesContainer.getInstance().riderConfigurationRepository

    @Provides
    fun rideRepository(): RideRepository = RepositoriesContainer.getInstance().rideRepository

    @Provides
    fun riderConsentStatusRepository(): RiderConsentStatusRepository =
        RepositoriesContainer.getInstance().riderConsentStatusRepository

    @Provides
    fun accountManager(): AccountManager = AccountManager.get()

    /**
     * Takes the application context, never an activity's, so the manager's instance cannot hold on
     * to a screen.
     */
    @Provides
    fun sessionManager(@ApplicationContext context: Context): SessionManager = SessionManager.getInstance(context)

    @Provides
    fun heartBeatManagerKT(): HeartBeatManagerKT = HeartBeatManagerKT.getInstance()

    @Provides
    fun heartBeatManager(): HeartBeatManager = HeartBeatManager.getInstance()

    /**
     * The container returns AppSessionManager.getInstance() here, and that object is handed out as
     * the ConcessionPlusOneResponseManager type.
     */
    @Provides
    fun concessionPlusOneResponseManager(): ConcessionPlusOneResponseManager =
        RepositoriesContainer.getInstance().concessionPlusOneResponseManager
}
