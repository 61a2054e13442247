package via.rider.infra.exception

import io.sentry.Sentry
import via.rider.infra.logging.ViaLogger

/**
 * Reports handled exceptions: logs them and hands them to Sentry (a no-op while Sentry is not
 * started).
 */
class ExceptionHandlerWrapper private constructor() {

    fun logException(throwable: Throwable) {
        logger.error("Handled exception", throwable)
        Sentry.captureException(throwable)
    }

    companion object {
        private val logger = ViaLogger.getLogger(ExceptionHandlerWrapper::class.java)
        private val instance = ExceptionHandlerWrapper()

        @JvmStatic
        fun getInstance(): ExceptionHandlerWrapper = instance
    }
}
