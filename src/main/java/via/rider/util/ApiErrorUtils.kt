/*
 * isApiError is true only for a non-null throwable that is an APIError.
 */
package via.rider.util

import via.rider.infra.frontend.error.APIError

object ApiErrorUtils {
    @JvmStatic
    fun isApiError(throwable: Throwable?): Boolean = throwable is APIError
}
