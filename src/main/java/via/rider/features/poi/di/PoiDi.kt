/*
 * Hilt entry point that lets code outside injection get the singleton PoiRepository and
 * PoiService; getInstance resolves it through the component of ViaRiderApplication's instance.
 */
package via.rider.features.poi.di

import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.ViaRiderApplication
import via.rider.features.poi.repository.PoiRepository
import via.rider.features.poi.repository.PoiService

@EntryPoint
@InstallIn(SingletonComponent::class)
interface PoiDi {
    fun poiRepository(): PoiRepository
    fun poiService(): PoiService

    companion object {
        @JvmStatic
        fun getInstance(): PoiDi = EntryPoints.get(ViaRiderApplication.getInstance(), PoiDi::class.java)
    }
}
