package via.rider.features.common.viewmodel

/**
 * The state of a request whose result a screen shows.
 */
sealed class RequestState<out T> {
    class Loading<out T> : RequestState<T>()
    data class Success<out T>(val data: T) : RequestState<T>()
    data class Error<out T>(val exception: Throwable) : RequestState<T>()
}
