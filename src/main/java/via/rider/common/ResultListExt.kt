package via.rider.common

import via.rider.infra.exception.ExceptionHandlerWrapper

/**
 * The value of each successful result, and null in place of each failed one.
 */
fun <T> List<Result<T>>.successValuesOrNull(): List<T?> = map { it.getOrNull() }

fun <T> List<T?>.filterNotNullValues(): List<T> = filterNotNull()

/**
 * Logs the exception of every failed result and returns the list unchanged.
 */
fun <T> List<Result<T>>.reportFailures(): List<Result<T>> = onEach { result ->
    result.exceptionOrNull()?.let { ExceptionHandlerWrapper.getInstance().logException(it) }
}

fun <T> List<Result<T>>.getSuccessful(): List<T> = mapNotNull { it.getOrNull() }
