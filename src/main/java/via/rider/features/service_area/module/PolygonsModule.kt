/*
 * Exposes the service area helpers from the singleton component so that non-injected code can
 * build the polygons view model; ServiceAreaProvidersModule supplies each binding.
 */
package via.rider.features.service_area.module

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import via.rider.features.service_area.mapper.ServiceAreaMapper
import via.rider.features.service_area.repo.manual_selection.ManualSelectionOptionsRepository
import via.rider.features.service_area.usecase.IsLocationInPermittedZoneUseCase
import via.rider.features.service_area.usecase.MoveCameraAfterPointSetUseCase
import via.rider.features.service_area.usecase.UpdatePolygonBlockerByOriginLocationUseCase
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate

/**
 * What the polygons view model is built from.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PolygonsModule {
    /**
     * Resolves to the app-wide delegate held by PolygonsUpdateDelegateModule, so every caller
     * shares one polygon state.
     */
    fun polygonsUpdateDelegate(): PolygonsUpdateDelegate
    /**
     * Singleton-scoped, so repeated calls return the same repository.
     */
    fun manualSelectionOptionsRepository(): ManualSelectionOptionsRepository
    fun serviceAreaMapper(): ServiceAreaMapper
    /**
     * Unscoped: each call builds a new use case, but they all read the same shared delegate.
     */
    fun isLocationInPermittedZone(): IsLocationInPermittedZoneUseCase
    fun moveCameraAfterPointSet(): MoveCameraAfterPointSetUseCase
    fun updatePolygonBlockerByOriginLocation(): UpdatePolygonBlockerByOriginLocationUseCase

    companion object {
        /**
         * Looks the entry point up through the application context, so any context can be passed.
         */
        @JvmStatic
        fun provide(context: Context): PolygonsModule =
            EntryPointAccessors.fromApplication(context, PolygonsModule::class.java)
    }
}
