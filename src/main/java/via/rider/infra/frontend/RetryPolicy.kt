package via.rider.infra.frontend

/**
 * How often a request is sent again after a network failure or a server error (5xx), waiting
 * backoffMillis before the first retry and twice as long before each further one.
 */
data class RetryPolicy(
    val maxRetries: Int,
    val backoffMillis: Long,
) {
    fun delayBeforeRetry(retry: Int): Long = backoffMillis shl (retry - 1)

    companion object {
        @JvmField
        val DEFAULT = RetryPolicy(3, 1000L)
    }
}
