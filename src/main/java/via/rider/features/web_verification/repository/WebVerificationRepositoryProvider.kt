/*
 * Hands out web verification repositories built on the application context.
 */
package via.rider.features.web_verification.repository

import android.content.Context

object WebVerificationRepositoryProvider {
    /**
     * A new repository per call, built on the application context rather than the passed one.
     */
    @JvmStatic
    fun get(context: Context): WebVerificationRepository = WebVerificationRepositoryFactory.create(context.applicationContext)
}
