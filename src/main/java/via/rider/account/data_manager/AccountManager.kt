/*
 * Loads the signed-in rider's account from the account repository and stores each successful
 * answer in the inherited state flow, where AccountDataManager's readers see it. getAccount either
 * answers at once from the held account or launches the fetch on the main dispatcher and reports
 * through callbacks; requestAccount and fetchAccount pass straight to it, and fetchWhoAmI suspends
 * on the same fetch. One instance lives per AccountRepository, so a new set of repositories gives
 * a fresh manager with no account held.
 */
package via.rider.account.data_manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.network.ApiCallResult
import via.rider.frontend.response.GetAccountResponse
import via.rider.infra.logging.ViaLogger
import via.rider.infra.model.RequestFailureInvestigation
import via.rider.repository.AccountRepository
import via.rider.repository.repository.RepositoriesContainer

/**
 * Fetches the signed-in rider's account and keeps the last one in [data].
 */
class AccountManager private constructor(private val accountRepository: AccountRepository) : AccountDataManager() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Dispatchers.Main runs each
     * callback on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The account is fetched on start only for a signed-in rider.
     */
    fun isAccountRequired(): Boolean =
        RepositoriesContainer.getInstance().credentialsRepository.getCredentials().isPresent

    /**
     * Fetches the account unless one is held and [force] is off; the callbacks run on the main thread.
     * A rider or city left out is the current one.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmOverloads
    fun getAccount(
        force: Boolean = true,
        whoAmI: WhoAmI? = null,
        cityId: Long? = null,
        clientDetails: Any? = null,
        failureInvestigation: RequestFailureInvestigation? = null,
        onSuccess: (ApiCallResult.ApiResponse<GetAccountResponse>) -> Unit = {},
        onError: (ApiCallResult.ApiFailure) -> Unit = {},
    ) {
        val held = account.value
        // With force false and an account held, onSuccess runs at once on the caller's thread with
        // no request made.
        if (!force && held != null) {
            onSuccess(ApiCallResult.ApiResponse(held))
            return
        }
        scope.launch {
            // Otherwise a request is always made, and the callbacks run once the repository
            // answers.
            when (val result = fetch(whoAmI, cityId)) {
                is ApiCallResult.ApiResponse -> onSuccess(result)
                is ApiCallResult.ApiFailure -> {
                    // failureInvestigation is used only in this log line.
                    logger.warning("account not fetched (${failureInvestigation}): ${result.exception.message}")
                    onError(result)
                }
            }
        }
    }

    @JvmOverloads
    fun requestAccount(
        force: Boolean = true,
        whoAmI: WhoAmI? = null,
        cityId: Long? = null,
        clientDetails: Any? = null,
        failureInvestigation: RequestFailureInvestigation? = null,
        onSuccess: (ApiCallResult.ApiResponse<@JvmSuppressWildcards GetAccountResponse>) -> Unit = {},
        onError: (ApiCallResult.ApiFailure) -> Unit = {},
    ) = getAccount(force, whoAmI, cityId, clientDetails, failureInvestigation, onSuccess, onError)

    @JvmOverloads
    fun fetchAccount(
        force: Boolean = true,
        whoAmI: WhoAmI? = null,
        cityId: Long? = null,
        clientDetails: Any? = null,
        failureInvestigation: RequestFailureInvestigation? = null,
        onSuccess: (ApiCallResult.ApiResponse<@JvmSuppressWildcards GetAccountResponse>) -> Unit = {},
        onError: (ApiCallResult.ApiFailure) -> Unit = {},
    ) = getAccount(force, whoAmI, cityId, clientDetails, failureInvestigation, onSuccess, onError)

    /**
     * Fetches the account now and gives the rider it belongs to.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun fetchWhoAmI(
        force: Boolean,
        whoAmI: WhoAmI?,
        cityId: Long?,
        clientDetails: Any?,
        failureInvestigation: RequestFailureInvestigation?,
    ): Result<WhoAmI> = when (val result = fetch(whoAmI, cityId)) {
        is ApiCallResult.ApiResponse -> RepositoriesContainer.getInstance().credentialsRepository.getCredentials().getOrNull()
            ?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("No rider is signed in"))
        is ApiCallResult.ApiFailure -> Result.failure(result.exception)
    }

    private suspend fun fetch(whoAmI: WhoAmI?, cityId: Long?): ApiCallResult<GetAccountResponse> {
        val result = accountRepository.getAccount(whoAmI, cityId)
        // Only a successful answer replaces the held account; a failure leaves the previous one in
        // place.
        if (result is ApiCallResult.ApiResponse) {
            account.value = result.response
        }
        return result
    }

    companion object {
        private val logger = ViaLogger.getLogger(AccountManager::class.java)

        @Volatile
        private var instance: AccountManager? = null

        @JvmStatic
        fun get(): AccountManager {
            // One per set of repositories, which is one per Application.
            val repository = RepositoriesContainer.getInstance().accountRepository
            // Reuses the held instance only while its repository is the current one; the second
            // check inside the lock stops two threads that both missed from each making a manager.
            return instance?.takeIf { it.accountRepository === repository } ?: synchronized(this) {
                instance?.takeIf { it.accountRepository === repository } ?: AccountManager(repository).also { instance = it }
            }
        }

        /**
         * The same instance as get(), which AccountDataManager.getInstance() also goes through.
         */
        @JvmStatic
        fun getInstance(): AccountManager = get()
    }
}
