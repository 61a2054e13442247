package via.rider.frontend.network

/**
 * The outcome of a server call: its response or the exception it failed with.
 */
sealed class ApiCallResult<out T> {
    /**
     * The response; a failure throws its exception instead.
     */
    abstract val result: T

    data class ApiResponse<out T>(val response: T) : ApiCallResult<T>() {
        override val result: T
            get() = response
    }

    data class ApiFailure(val exception: Exception) : ApiCallResult<Nothing>() {
        override val result: Nothing
            get() = throw exception
    }
}
