/*
 * Holds app-wide use cases in one process-wide instance; each is built on first access from the
 * repositories RepositoriesContainer holds at that moment.
 */
package via.rider

import via.rider.features.proposal.usecase.SaveProposalAddressesUseCase
import via.rider.repository.repository.RepositoriesContainer

/**
 * The app-wide use cases, made once on first use.
 */
class AppComponent private constructor() {

    val saveProposalAddressesUseCase by lazy {
        SaveProposalAddressesUseCase(RepositoriesContainer.getInstance().addressHistoryRepository)
    }

    companion object {
        private val instance = AppComponent()

        @JvmStatic
        fun getInstance(): AppComponent = instance
    }
}
