package via.rider.features.splash

/**
 * What the splash has reached: [Ready] once the city is known, then [Status] once the rider's data
 * is loaded.
 */
sealed class SplashState {
    data class Ready(val responseData: Boolean) : SplashState()
    data class Status(val status: SplashStatus) : SplashState()
}
