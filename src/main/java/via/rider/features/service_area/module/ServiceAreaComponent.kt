/*
 * Entry point that exposes the shared polygon state under the name serviceAreaStore; Hilt binds it
 * to the app-wide delegate.
 */
package via.rider.features.service_area.module

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.service_area.viewmodel.PolygonsUpdateDelegate

/**
 * Reached through ViaRiderApplication.getServiceAreaComponent().
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ServiceAreaComponent {
    val serviceAreaStore: PolygonsUpdateDelegate
}
