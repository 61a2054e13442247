/*
 * Callback that takes one value of type T; Kotlin callers can pass a lambda.
 */
package via.rider.infra.interfaces

fun interface ActionCallback<T> {
    fun call(value: T)
}
