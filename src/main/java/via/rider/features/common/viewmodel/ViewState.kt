package via.rider.features.common.viewmodel

/**
 * What a view model's screen shows: a spinner, its data, or an error.
 */
sealed class ViewState<out T> {
    class Loading<out T> : ViewState<T>()
    data class Success<out T>(val data: T) : ViewState<T>()
    data class Error<out T>(val exception: Throwable) : ViewState<T>()
}
