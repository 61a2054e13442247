/*
 * Builds the app's repositories on demand and ties them to one Application object. A lazy property
 * creates its object on first read and keeps it, while a plain getter forwards every read to
 * another class's getInstance. Some repositories are composed from others here, so reading
 * rideRepository or accountRepository first creates credentialsRepository and cityRepository.
 * Retrofit services are made from AppContainer's retrofit when the repository that needs them is
 * first built.
 */
package via.rider.repository.repository

import android.content.Context
import via.rider.AddressFinderAnalyticsData
import via.rider.AppContainer
import via.rider.ViaRiderApplication
import via.rider.features.city.CityRepository
import via.rider.managers.AppSessionManager
import via.rider.managers.SettingsManager
import via.rider.repository.ABTestingRepository
import via.rider.repository.AccountApi
import via.rider.repository.AccountRepository
import via.rider.repository.AddressHistoryRepository
import via.rider.repository.CredentialsRepository
import via.rider.repository.EmailVerificationRepository
import via.rider.repository.FavoritesAddressRepository
import via.rider.repository.GetLineInfoResponseRepository
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.LocalRiderConfigurationRepository
import via.rider.repository.MenuBadgeRepository
import via.rider.repository.PrescheduleRepository
import via.rider.repository.PreschedulingTimeslotsRepository
import via.rider.repository.ProposalsApi
import via.rider.repository.ProposalsRepository
import via.rider.repository.RecentExpenseCodeRepository
import via.rider.repository.RideApi
import via.rider.repository.RideFeedbackSQLRepository
import via.rider.repository.RideRepository
import via.rider.repository.RiderConsentStatusRepository
import via.rider.repository.RideScheduleRepository
import via.rider.repository.TravelReasonRepository
import via.rider.repository.dao.AddressDatabase
import via.rider.util.ClientUtil

/**
 * The app's repositories, each made once on first use.
 */
class RepositoriesContainer private constructor(private val context: Context) {

    val credentialsRepository by lazy { CredentialsRepository(context) }

    val cityRepository by lazy { CityRepository(context) }

    val featureToggleRepository by lazy { LocalFeatureToggleRepository(context) }

    /**
     * Not cached here: every read calls getInstance with this container's context.
     */
    val riderConfigurationRepository: LocalRiderConfigurationRepository
        get() = LocalRiderConfigurationRepository.getInstance(context)

    /**
     * Keeps the configuration repository returned at its first read.
     */
    val settingsManager by lazy { SettingsManager(riderConfigurationRepository) }

    val clientUtil by lazy { ClientUtil(context) }

    val rideScheduleRepository: RideScheduleRepository
        get() = RideScheduleRepository.getInstance()

    val concessionPlusOneResponseManager: AppSessionManager
        get() = AppSessionManager.getInstance()

    /**
     * One service object shared by proposalsRepository and prescheduleRepository, created when
     * either is first read.
     */
    private val proposalsApi by lazy { AppContainer.getInstance().retrofit.create(ProposalsApi::class.java) }

    val proposalsRepository by lazy { ProposalsRepository(proposalsApi, clientUtil) }

    val prescheduleRepository by lazy { PrescheduleRepository(proposalsApi) }

    val preschedulingTimeslotsRepository by lazy { PreschedulingTimeslotsRepository() }

    val menuBadgeRepository by lazy { MenuBadgeRepository() }

    val rideFeedbackSQLRepository by lazy { RideFeedbackSQLRepository(context) }

    val rideRepository by lazy {
        // First read also builds any missing credentials, city and feedback repositories, plus a
        // RideApi service of its own.
        RideRepository(
            credentialsRepository,
            cityRepository,
            rideFeedbackSQLRepository,
            AppContainer.getInstance().retrofit.create(RideApi::class.java),
        )
    }

    val riderConsentStatusRepository by lazy { RiderConsentStatusRepository(context) }

    val getLineInfoResponseRepository by lazy { GetLineInfoResponseRepository() }

    val emailVerificationRepository by lazy { EmailVerificationRepository(context) }

    /**
     * Keeps the Java getter name getABTestingRepository, which Java callers use; by default Kotlin
     * would name it getAbTestingRepository.
     */
    @get:JvmName("getABTestingRepository")
    val abTestingRepository by lazy { ABTestingRepository() }

    val accountRepository by lazy {
        AccountRepository(credentialsRepository, cityRepository, AppContainer.getInstance().retrofit.create(AccountApi::class.java))
    }

    val travelReasonRepository by lazy { TravelReasonRepository() }

    val recentExpenseCodeRepository by lazy { RecentExpenseCodeRepository() }

    val favoritesAddressRepository by lazy { FavoritesAddressRepository() }

    /**
     * The DAO comes from the AddressDatabase instance for this context, once.
     */
    val addressHistoryRepository by lazy { AddressHistoryRepository(AddressDatabase.getInstance(context).addressDao()) }

    val addressFinderAnalyticsData: AddressFinderAnalyticsData
        get() = AddressFinderAnalyticsData.getInstance()

    companion object {
        // Volatile so the unlocked check in getInstance sees a container another thread stored.
        @Volatile
        private var instance: RepositoriesContainer? = null

        @JvmStatic
        fun getInstance(): RepositoriesContainer {
            // One per Application: a new one (as each Robolectric test has) gets its own.
            val app = ViaRiderApplication.getInstance()
            // Reuses the stored container without locking only when its context is the same
            // Application object, by identity.
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                // Checked again under the lock, so two threads that both missed do not each build
                // and store a container.
                instance?.takeIf { it.context === app } ?: RepositoriesContainer(app).also { instance = it }
            }
        }
    }
}
