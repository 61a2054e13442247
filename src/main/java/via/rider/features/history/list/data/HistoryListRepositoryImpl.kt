/*
 * Fetches the rider's payment events through Retrofit, building each request from the stored
 * credentials, the current city id and the client details, and returns only the payments list.
 */
package via.rider.features.history.list.data

import android.app.Application
import via.rider.AppContainer
import via.rider.features.city.CityManager
import via.rider.features.history.list.domain.HistoryListRepository
import via.rider.frontend.entity.history.PaymentEvent
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

class HistoryListRepositoryImpl(
    private val appContext: Application,
    private val credentialsRepository: CredentialsRepository,
    private val cityManager: CityManager,
    private val clientUtil: ClientUtil,
) : HistoryListRepository {
    /**
     * Created once per repository from the app-wide Retrofit instance.
     */
    private val api = AppContainer.getInstance().retrofit.create(HistoryListApi::class.java)

    /**
     * Missing credentials are sent as a null whos_asking, and any network or HTTP failure is
     * thrown to the caller, which HistoryActivity catches.
     */
    override suspend fun getPaymentEvents(): List<PaymentEvent> =
        api.getPaymentHistory(
            PaymentHistoryRequestBody(credentialsRepository.getCredentials().orElse(null), cityManager.currentCityId, clientUtil.getClientDetails())
        ).payments
}
