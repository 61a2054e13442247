/*
 * Lets code outside Hilt injection get the singleton-scoped polygon use case and repositories from
 * the application's singleton component.
 */
package via.rider.features.service_area.module

import android.content.Context
import dagger.hilt.EntryPoints
import via.rider.ViaRiderApplication
import via.rider.features.service_area.repo.polygons.PolygonsRepository
import via.rider.features.service_area.repo.polygons.RemotePolygonsRepository
import via.rider.features.service_area.usecase.GetPolygonsUseCase

/**
 * Hilt entry point that provides the service area polygon dependencies.
 */
@dagger.hilt.EntryPoint
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
interface PolygonsDataModule {

    val polygonsUseCase: GetPolygonsUseCase
    val polygonsRepository: PolygonsRepository
    val remotePolygonsRepository: RemotePolygonsRepository

    companion object {
        @JvmStatic
        @JvmOverloads
        fun get(context: Context = ViaRiderApplication.getInstance()): PolygonsDataModule =
            EntryPoints.get(context, PolygonsDataModule::class.java)
    }
}
