/*
 * Sends one request per call for a tickets stage's verification page. Results go straight to the
 * given listeners, and nothing is stored here.
 */
package via.rider.features.web_verification.repository

import via.rider.activities.tickets.RemoteTicketsStage
import via.rider.frontend.request.GetWebVerificationDetailsRequest
import via.rider.frontend.response.WebVerificationResponse
import via.rider.infra.frontend.listeners.ErrorListener
import via.rider.infra.frontend.listeners.ResponseListener
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

/**
 * Asks the server for the web page of a tickets stage (e.g. buying the tickets of a proposal).
 */
class WebVerificationRepository(
    private val credentialsRepository: CredentialsRepository,
    private val clientUtil: ClientUtil,
) {
    /**
     * Each call builds and sends a new request, and the caller's listeners get its outcome.
     */
    fun requestWebVerification(
        stage: RemoteTicketsStage,
        locale: String,
        proposalUuid: String?,
        responseListener: ResponseListener<WebVerificationResponse>,
        errorListener: ErrorListener,
        isRetry: Boolean,
    ) {
        // The stage's enum name is sent lower-cased. The user id comes from the stored
        // credentials, or is null when there are none, and the second argument is always null.
        GetWebVerificationDetailsRequest(
            clientUtil.getClientInfo(),
            null,
            credentialsRepository.getCredentials().orElse(null)?.id,
            stage.name.lowercase(),
            locale,
            proposalUuid,
            errorListener,
            responseListener
        ).send()
    }

    /**
     * Makes the same request under another name, forwarding every argument unchanged.
     */
    fun fetchDetails(
        stage: RemoteTicketsStage,
        locale: String,
        proposalUuid: String?,
        responseListener: ResponseListener<WebVerificationResponse>,
        errorListener: ErrorListener,
        isRetry: Boolean,
    ) = requestWebVerification(stage, locale, proposalUuid, responseListener, errorListener, isRetry)
}
