package via.rider.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import via.rider.frontend.error.AccountInactiveError
import via.rider.frontend.error.UnsupportedAppVersion
import via.rider.infra.frontend.error.APIError
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The booking flow's errors, each kind on its own flow so the screen that can show it collects it.
 */
@Singleton
class ErrorFlowHolder @Inject constructor() {

    private val accountInactive = MutableSharedFlow<AccountInactiveError>(extraBufferCapacity = 1)
    private val unsupportedAppVersion = MutableSharedFlow<UnsupportedAppVersion>(extraBufferCapacity = 1)
    private val api = MutableSharedFlow<APIError>(extraBufferCapacity = 1)
    private val general = MutableSharedFlow<Throwable>(extraBufferCapacity = 1)

    fun accountInactiveErrors(): SharedFlow<AccountInactiveError> = accountInactive

    fun unsupportedAppVersionErrors(): SharedFlow<UnsupportedAppVersion> = unsupportedAppVersion

    fun apiErrors(): SharedFlow<APIError> = api

    fun generalErrors(): SharedFlow<Throwable> = general

    /** Sends [error] to the flow of its kind. */
    fun handleApiError(error: APIError) {
        when (error) {
            is AccountInactiveError -> accountInactive.tryEmit(error)
            is UnsupportedAppVersion -> unsupportedAppVersion.tryEmit(error)
            else -> api.tryEmit(error)
        }
    }

    fun handleError(throwable: Throwable) {
        if (throwable is APIError) handleApiError(throwable) else general.tryEmit(throwable)
    }
}
