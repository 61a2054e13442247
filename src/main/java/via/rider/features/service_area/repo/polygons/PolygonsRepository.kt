package via.rider.features.service_area.repo.polygons

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import via.rider.frontend.response.ServiceAreaResponse

/**
 * Keeps the last service area fetched, and tells listeners when the city sync brought a new one.
 */
class PolygonsRepository {
    @Volatile
    var serviceAreas: ServiceAreaResponse? = null
        private set

    private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun save(response: ServiceAreaResponse) {
        serviceAreas = response
    }

    fun notifyUpdated() {
        updates.tryEmit(Unit)
    }

    fun getUpdates(): Flow<Unit> = updates
}
