/*
 * Hilt entry point that gives code outside injection the LocalFeatureToggleRepository.
 */
package via.rider.features.poi.repository

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.repository.LocalFeatureToggleRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ToggleEntryPoint {
    fun getFeatureToggleRepository(): LocalFeatureToggleRepository
}
