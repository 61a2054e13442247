/*
 * Builds a web verification repository from a context.
 */
package via.rider.features.web_verification.repository

import android.content.Context
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

object WebVerificationRepositoryFactory {
    /**
     * Static, so Java callers can call it on the class directly.
     */
    @JvmStatic
    fun create(context: Context) = WebVerificationRepository(CredentialsRepository(context), ClientUtil(context))
}
