package via.rider.features.splash.usecase.data

import via.rider.frontend.response.HeartBeatResponse

/**
 * Sends the first heartbeat of a session.
 */
interface HeartbeatUseCase {
    suspend fun execute(): HeartbeatResult

    interface HeartbeatResult {
        val heartBeatResponse: HeartBeatResponse
    }
}
