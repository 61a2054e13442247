/*
 * Makes objects from the application-level Hilt component reachable through a single interface, so
 * an activity can look them up at runtime instead of having them injected into its fields. Hilt
 * writes the implementation; each method is a plain accessor that returns whatever binding the
 * component holds for that type. The interface has no state and no call order of its own.
 */
package via.rider.activities

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.account.data_manager.AccountManager
import via.rider.analytics.usecase.UpdateAnalyticsProfileUseCase
import via.rider.features.city.CityManager
import via.rider.features.common.repository.RemoteRiderConfigurationRepository
import via.rider.features.dialog.DialogManager
import via.rider.managers.SessionManager
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalFeatureToggleRepository
import via.rider.repository.LocalRiderConfigurationRepository
import via.rider.repository.LoginEmailRepository
import via.rider.repository.MainActionsRepository
import via.rider.repository.NewViaPassRepository
import via.rider.repository.RideDetailsRepository
import via.rider.repository.RideRepository
import via.rider.repository.ShareConfigurationRepository
import via.rider.repository.UserHelpInfoRepository
import via.rider.repository.UserPhotoRepository

/**
 * What every [BaseViaRiderActivity] holds, from the app's component: its subclasses need not be
 * Hilt entry points themselves.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface BaseViaRiderActivityEntryPoint {
    /**
     * Adding an accessor here requires a binding for its type in the singleton component. Without
     * one, Hilt fails the build with a missing-binding error rather than returning null at
     * runtime.
     */
    fun credentialsRepository(): CredentialsRepository
    fun cityManager(): CityManager
    fun sessionManager(): SessionManager
    fun dialogManager(): DialogManager
    fun accountManager(): AccountManager
    fun rideRepository(): RideRepository
    fun loginEmailRepository(): LoginEmailRepository
    fun newViaPassRepository(): NewViaPassRepository
    fun localFeatureToggleRepository(): LocalFeatureToggleRepository
    fun rideDetailsRepository(): RideDetailsRepository
    fun remoteRiderConfigurationRepository(): RemoteRiderConfigurationRepository
    fun localRiderConfigurationRepository(): LocalRiderConfigurationRepository
    fun mainActionsRepository(): MainActionsRepository
    fun userPhotoRepository(): UserPhotoRepository
    fun userHelpInfoRepository(): UserHelpInfoRepository
    fun updateAnalyticsProfileUseCase(): UpdateAnalyticsProfileUseCase
    fun shareConfigurationRepository(): ShareConfigurationRepository
}
