package via.rider.account.use_case

import android.content.Context
import android.content.Intent
import via.rider.ViaRiderApplication
import via.rider.account.data_manager.AccountManager
import via.rider.managers.AppSessionManager
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer

/**
 * Signs the rider out: forgets the credentials, the account and what the rider chose or searched.
 */
class LogOutUseCase private constructor(private val context: Context) {

    /**
     * With [restartApp] the app starts over from its launcher screen, signed out.
     */
    fun execute(restartApp: Boolean) {
        val repositories = RepositoriesContainer.getInstance()
        repositories.credentialsRepository.clearCredentials()
        repositories.addressHistoryRepository.clear()
        AccountManager.get().clear()
        AppSessionManager.getInstance().resetSession()
        RideScheduleRepository.getInstance().clear()
        if (restartApp) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(it)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): LogOutUseCase = LogOutUseCase(ViaRiderApplication.getInstance())
    }
}
