package via.rider.features.splash.usecase

import via.rider.account.data_manager.AccountManager

/**
 * Loads the signed-in rider's account into the account manager.
 */
class GetAccountForSplashUseCase {
    suspend fun execute(force: Boolean) =
        AccountManager.get().fetchWhoAmI(force, null, null, null, null)
}
