package via.rider.activities

import android.app.Activity
import via.rider.frontend.error.AuthError
import via.rider.repository.CredentialsRepository
import via.rider.util.VectorBitmapUtils

/**
 * The server no longer accepts the rider's credentials: they are dropped and the app starts again
 * from the splash.
 */
object AuthErrorHandler {
    @JvmStatic
    fun handle(activity: Activity, error: AuthError) {
        CredentialsRepository(activity).clearCredentials()
        VectorBitmapUtils.goToSplashScreen(activity)
    }
}
