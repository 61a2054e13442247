/*
 * Callback-style wrapper around the suspend whitelist call: it launches on its own scope, so
 * callers need no coroutine context.
 */
package via.rider.features.service_area.repo.manual_selection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import via.rider.frontend.entity.location.ManualSelectionWhitelistType
import via.rider.frontend.response.ManualSelectionWhitelistsResponse
import via.rider.repository.CredentialsRepository

/**
 * Fetches the points a rider may pick by hand inside a manual-selection polygon.
 */
class ManualSelectionOptionsRepository(
    private val api: ManualSelectionApi,
    private val credentialsRepository: CredentialsRepository,
) {
    /**
     * Dispatchers.Main makes both callbacks run on the main thread; SupervisorJob keeps one failed
     * child from cancelling the other requests on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun fetchWhitelists(
        polygonId: Int,
        manualSelectionWhitelistType: ManualSelectionWhitelistType,
        dynamicUpdates: Boolean,
        callback: (ManualSelectionWhitelistsResponse) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        scope.launch {
            val response = try {
                api.getWhitelists(
                    ManualSelectionWhitelistsRequestBody(
                        credentialsRepository.getCredentials().orElse(null),
                        polygonId,
                        manualSelectionWhitelistType,
                        dynamicUpdates
                    )
                )
            } catch (e: Exception) {
                // Any exception from the call goes to errorCallback, and the return skips the
                // success path, so each request fires exactly one callback.
                errorCallback(e)
                return@launch
            }
            // Reached only when the request returned without throwing.
            callback(response)
        }
    }
}
