/*
 * Bridges the callback-based remote configuration request into a suspend call and saves the result
 * in the local configuration repository.
 */
package via.rider.features.splash.usecase

import android.content.Context
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import via.rider.features.common.repository.RemoteRiderConfigurationRepositoryProvider
import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.infra.logging.ViaLogger
import via.rider.repository.LocalRiderConfigurationRepository

/**
 * Fetches the rider configuration and stores it; without [force] a stored one is kept.
 */
class GetRiderConfigurationUseCase(private val context: Context) {

    suspend fun execute(force: Boolean = true) {
        val localRepository = LocalRiderConfigurationRepository.getInstance(context)
        // With force false, an existing stored map returns early and no request is sent. The
        // default, force true, always asks the server.
        if (!force && localRepository.getAppConfigurationMap() != null) return
        val response: GetRiderConfigurationResponse? = suspendCancellableCoroutine { continuation ->
            RemoteRiderConfigurationRepositoryProvider.get(context).requestConfiguration(
                { response -> continuation.resume(response) },
                { error ->
                    logger.error("rider configuration failed", error)
                    // A failure is logged and resumes with null rather than throwing, so the
                    // caller continues and the stored configuration stays unchanged.
                    continuation.resume(null)
                },
                false
            )
        }
        // Only a non-null response is handled: it is saved first and only then announced through
        // onConfigurationReceived.
        response?.let {
            localRepository.save(it)
            localRepository.onConfigurationReceived()
        }
    }

    private companion object {
        val logger: ViaLogger = ViaLogger.getLogger(GetRiderConfigurationUseCase::class.java)
    }
}
