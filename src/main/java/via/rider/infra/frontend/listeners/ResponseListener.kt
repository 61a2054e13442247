package via.rider.infra.frontend.listeners

/**
 * Receives a request's parsed response on the main thread.
 */
fun interface ResponseListener<in T> {
    fun onResponse(response: T)
}
