package via.rider.features.splash

import via.rider.features.splash.usecase.data.HeartbeatUseCase
import via.rider.frontend.error.AuthError

/**
 * How loading the rider's data ended. A logged-out rider ends in [Failure] without an error.
 */
sealed class SplashStatus {
    data class Success(val heartbeatResult: HeartbeatUseCase.HeartbeatResult?) : SplashStatus()
    data class Failure(val error: AuthError? = null) : SplashStatus()
}
