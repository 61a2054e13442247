/*
 * Entry point that lets non-injected code get the singleton GetPolygonsUseCase; getInstance looks
 * it up from the application instance on every call.
 */
package via.rider.features.service_area.module

import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication
import via.rider.features.service_area.usecase.GetPolygonsUseCase

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ServiceAreaModule {
    fun getPolygonsUseCase(): GetPolygonsUseCase

    companion object {
        @JvmStatic
        fun getInstance(): ServiceAreaModule =
            EntryPoints.get(ViaRiderApplication.getInstance(), ServiceAreaModule::class.java)
    }
}
