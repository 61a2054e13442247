package via.rider.managers

import android.content.Context
import via.rider.account.data_manager.AccountManager
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.repository.repository.RepositoriesContainer

/**
 * Makes the given credentials the signed-in rider's.
 */
class CredentialsHandler {

    /**
     * With [isNewSignIn] the data of whoever was signed in before is dropped first. [onHandled]
     * runs once the credentials are stored.
     */
    fun handleCredentials(context: Context, credentials: WhoAmI, isNewSignIn: Boolean, onHandled: Runnable?) {
        val repositories = RepositoriesContainer.getInstance()
        if (isNewSignIn) {
            repositories.addressHistoryRepository.clear()
            AccountManager.get().clear()
            AppSessionManager.getInstance().resetSession()
        }
        repositories.credentialsRepository.saveCredentials(credentials)
        AccountManager.get().getAccount(force = isNewSignIn)
        onHandled?.run()
    }
}
