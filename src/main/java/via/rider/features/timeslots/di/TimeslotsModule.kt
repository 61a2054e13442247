/*
 * Provides the timeslot classes to the singleton component, most of them built around repositories
 * read from RepositoriesContainer. Only TimeslotsUseCase is scoped as a singleton. Every other
 * provider builds a new object on each injection, so the repositories made here are not shared
 * between callers, while the use case keeps the ones it received at creation.
 */
package via.rider.features.timeslots.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import via.rider.features.city.CityManager
import via.rider.features.common.repository.OriginDestinationRepository
import via.rider.features.common.use_case.GetCityIdFromLocationUseCase
import via.rider.features.timeslots.repo.TimeslotsMethodsRepository
import via.rider.features.timeslots.repo.TimeslotsRepository
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.repository.CredentialsRepository
import via.rider.repository.PreschedulingTimeslotsRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.util.ClientUtil

@Module
@InstallIn(SingletonComponent::class)
object TimeslotsModule {
    @Provides
    fun preschedulingTimeslotsRepository(): PreschedulingTimeslotsRepository =
        RepositoriesContainer.getInstance().preschedulingTimeslotsRepository

    /**
     * This and the methods repository below both wrap the same prescheduleRepository from
     * RepositoriesContainer, together with the injected credentials and client info.
     */
    @Provides
    fun timeslotsRepository(credentialsRepository: CredentialsRepository, clientUtil: ClientUtil) =
        TimeslotsRepository(RepositoriesContainer.getInstance().prescheduleRepository, credentialsRepository, clientUtil)

    @Provides
    fun timeslotsMethodsRepository(credentialsRepository: CredentialsRepository, clientUtil: ClientUtil) =
        TimeslotsMethodsRepository(RepositoriesContainer.getInstance().prescheduleRepository, credentialsRepository, clientUtil)

    @Provides
    fun getCityIdFromLocationUseCase(
        cityManager: CityManager,
        credentialsRepository: CredentialsRepository,
        clientUtil: ClientUtil,
    ) = GetCityIdFromLocationUseCase(cityManager, credentialsRepository, clientUtil)

    @Provides
    fun originDestinationRepository() = OriginDestinationRepository()

    /**
     * Singleton scope: the dependencies passed in when the use case is first created stay with it
     * for the component's lifetime. The prescheduling repository arrives under the parameter name
     * legacyTimeslotsRepository.
     */
    @Provides
    @Singleton
    fun timeslotsUseCase(
        timeslotsRepository: TimeslotsRepository,
        legacyTimeslotsRepository: PreschedulingTimeslotsRepository,
        getCityIdFromLocationUseCase: GetCityIdFromLocationUseCase,
    ) = TimeslotsUseCase(timeslotsRepository, legacyTimeslotsRepository, getCityIdFromLocationUseCase)
}
