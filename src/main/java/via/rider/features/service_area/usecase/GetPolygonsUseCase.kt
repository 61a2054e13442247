package via.rider.features.service_area.usecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import via.rider.features.service_area.repo.polygons.PolygonsRepository
import via.rider.features.service_area.repo.polygons.RemotePolygonsRepository
import via.rider.frontend.error.AuthError
import via.rider.frontend.network.ApiCallResult
import via.rider.frontend.response.ServiceAreaResponse
import via.rider.infra.logging.ViaLogger

class GetPolygonsUseCase(
    private val polygonsRepository: PolygonsRepository,
    private val remotePolygonsRepository: RemotePolygonsRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A fresh service area when [forceRefresh] or none is stored yet, else the stored one. Null when
     * the fetch fails for any reason but an [AuthError], which is thrown.
     */
    suspend fun execute(forceRefresh: Boolean): ServiceAreaResponse? {
        if (!forceRefresh) {
            polygonsRepository.serviceAreas?.let { return it }
        }
        return try {
            remotePolygonsRepository.getServiceAreas().also { polygonsRepository.save(it) }
        } catch (e: AuthError) {
            throw e
        } catch (e: Exception) {
            logger.error("Failed to fetch service areas", e)
            null
        }
    }

    /**
     * The city sync's fetch; the result also reaches the polygons view model through the
     * repository's updates.
     */
    fun execute(
        onResponse: (ApiCallResult.ApiResponse<ServiceAreaResponse>) -> Unit,
        onFailure: (ApiCallResult.ApiFailure) -> Unit
    ) {
        scope.launch {
            val response = try {
                remotePolygonsRepository.getServiceAreas()
            } catch (e: Exception) {
                onFailure(ApiCallResult.ApiFailure(e))
                return@launch
            }
            polygonsRepository.save(response)
            polygonsRepository.notifyUpdated()
            onResponse(ApiCallResult.ApiResponse(response))
        }
    }

    private companion object {
        val logger: ViaLogger = ViaLogger.getLogger(GetPolygonsUseCase::class.java)
    }
}
