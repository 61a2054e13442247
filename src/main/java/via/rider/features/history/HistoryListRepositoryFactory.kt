/*
 * Builds a history list repository from the app context, credentials repository, city manager and
 * client util, and returns it as the HistoryListRepository interface; each call constructs a new
 * HistoryListRepositoryImpl with the arguments passed through unchanged.
 */
package via.rider.features.history

import android.app.Application

import via.rider.features.city.CityManager
import via.rider.features.history.list.data.HistoryListRepositoryImpl
import via.rider.features.history.list.domain.HistoryListRepository
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

class HistoryListRepositoryFactory {
    fun createHistoryListRepository(appContext: Application,
                                    credentialsRepository: CredentialsRepository,
                                    cityManager: CityManager,
                                    clientUtil: ClientUtil
    ): HistoryListRepository {
        return HistoryListRepositoryImpl(appContext, credentialsRepository, cityManager, clientUtil)
    }
}
