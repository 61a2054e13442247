/*
 * Gives non-injected callers access to the singleton timeslot graph. This covers the use case, the
 * methods and prescheduling repositories, the origin-destination repository and the city id
 * lookup, all read from the application's component.
 */
package via.rider.features.timeslots.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.repository.OriginDestinationRepository
import via.rider.features.common.use_case.GetCityIdFromLocationUseCase
import via.rider.features.timeslots.repo.TimeslotsMethodsRepository
import via.rider.features.timeslots.usecase.TimeslotsUseCase
import via.rider.repository.PreschedulingTimeslotsRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface TimeslotsEntryPoint {
    fun timeslotsUseCase(): TimeslotsUseCase
    fun timeslotsMethodsRepository(): TimeslotsMethodsRepository
    fun preschedulingTimeslotsRepository(): PreschedulingTimeslotsRepository
    fun originDestinationRepository(): OriginDestinationRepository
    fun getCityIdFromLocationUseCase(): GetCityIdFromLocationUseCase

    companion object {
        /**
         * Shortcut to the use case. TimeslotsModule scopes it as a singleton, so every call
         * returns the same instance.
         */
        @JvmStatic
        fun get(context: Context): TimeslotsUseCase = of(context).timeslotsUseCase()

        /**
         * Goes through applicationContext, so any Context, such as an activity, reaches the
         * singleton component.
         */
        fun of(context: Context): TimeslotsEntryPoint =
            EntryPoints.get(context.applicationContext, TimeslotsEntryPoint::class.java)
    }
}
