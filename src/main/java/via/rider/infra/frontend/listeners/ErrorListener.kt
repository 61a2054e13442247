package via.rider.infra.frontend.listeners

import via.rider.infra.frontend.error.APIError

/**
 * Receives a request's failure on the main thread, as the matching via.rider.frontend.error class.
 */
fun interface ErrorListener {
    fun onErrorResponse(error: APIError)
}
