/*
 * Gives Java and Kotlin callers two static entry points, both delegating to
 * HeartBeatManagerKT.getInstance().
 */
package via.rider.managers

/**
 * Hands out the app's [HeartBeatManagerKT].
 */
object HeartBeatManagerProvider {
    @JvmStatic
    fun get(): HeartBeatManagerKT = HeartBeatManagerKT.getInstance()

    @JvmStatic
    fun getInstance(): HeartBeatManagerKT = HeartBeatManagerKT.getInstance()
}
