package via.rider.account.data_manager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import via.rider.frontend.response.GetAccountResponse

/**
 * Holds the signed-in rider's account as last fetched; [AccountManager] fetches it.
 */
open class AccountDataManager {
    protected val account = MutableStateFlow<GetAccountResponse?>(null)

    fun clear() {
        account.value = null
    }

    /** Keeps an account the server returned with another answer (purchase, payment method). */
    fun setAccount(response: GetAccountResponse?) {
        account.value = response
    }

    @get:JvmName("accountFlow")
    val data: StateFlow<GetAccountResponse?>
        get() = account

    fun getData(): StateFlow<GetAccountResponse?> = account

    companion object {
        @JvmStatic
        fun getInstance(): AccountDataManager = AccountManager.get()
    }
}
