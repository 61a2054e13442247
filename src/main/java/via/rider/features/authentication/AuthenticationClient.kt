package via.rider.features.authentication

import via.rider.infra.logging.ViaLogger

/**
 * Signs the rider's requests in with the bot check. No reCAPTCHA client is part of this build, so
 * sending the token is only logged.
 */
class AuthenticationClient {
    fun sendTokenToRecaptcha() {
        logger.info("sendTokenToRecaptcha: no reCAPTCHA client")
    }

    private companion object {
        val logger: ViaLogger = ViaLogger.getLogger(AuthenticationClient::class.java)
    }
}
