package via.rider.managers

/**
 * Hands out the app's [HeartBeatManagerKT] where it is not injected.
 */
object HeartBeatManagerHolder {
    @JvmStatic
    fun getInstance(): HeartBeatManagerKT = HeartBeatManagerKT.getInstance()
}
