/*
 * A second Hilt entry point onto the same singleton component, exposing PoiTypesRepository and
 * PoiRepository; it and PoiDi both hand out the single @Singleton PoiRepository that
 * PoiProvidersModule builds.
 */
package via.rider.features.poi.di

import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication
import via.rider.features.poi.repository.PoiRepository
import via.rider.features.poi.repository.PoiTypesRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface PoiModule {
    fun getPoiTypesRepository(): PoiTypesRepository
    fun getPoiRepository(): PoiRepository

    companion object {
        @JvmStatic
        fun getPoiComponent(): PoiModule = EntryPoints.get(ViaRiderApplication.getInstance(), PoiModule::class.java)
    }
}
