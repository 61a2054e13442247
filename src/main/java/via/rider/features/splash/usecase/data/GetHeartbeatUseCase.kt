package via.rider.features.splash.usecase.data

import via.rider.features.city.CityManager
import via.rider.frontend.response.HeartBeatResponse
import via.rider.managers.HeartBeatApi
import via.rider.managers.HeartBeatRequestBody
import via.rider.repository.CredentialsRepository

/**
 * The splash handshake: one heartbeat for the signed-in rider. Throws [NoSuchElementException]
 * when no rider is signed in.
 */
class GetHeartbeatUseCase(
    private val api: HeartBeatApi,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
) : HeartbeatUseCase {

    override suspend fun execute(): HandshakeResult = HandshakeResult(
        api.heartBeat(HeartBeatRequestBody(credentialsRepository.getCredentials().get(), cityManager.currentCityId, null))
    )

    data class HandshakeResult(override val heartBeatResponse: HeartBeatResponse) : HeartbeatUseCase.HeartbeatResult
}
