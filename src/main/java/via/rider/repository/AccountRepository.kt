package via.rider.repository

import via.rider.features.city.CityManager
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.network.ApiCallResult
import via.rider.frontend.response.GetAccountResponse

/**
 * Fetches the signed-in rider's account.
 */
class AccountRepository(
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
    private val accountApi: AccountApi,
) {
    /**
     * A rider or city left out is the signed-in rider or the current city.
     */
    suspend fun getAccount(whoAmI: WhoAmI? = null, cityId: Long? = null): ApiCallResult<GetAccountResponse> = try {
        ApiCallResult.ApiResponse(
            accountApi.getAccount(
                AccountRequestBody(
                    whoAmI ?: credentialsRepository.getCredentials().orElse(null),
                    cityId ?: cityManager.currentCityId,
                )
            )
        )
    } catch (e: Exception) {
        ApiCallResult.ApiFailure(e)
    }
}
