/*
 * Looks up one proposal option by id in the cached flexity reader configuration on the IO
 * dispatcher, and turns any exception into a logged null result.
 */
package via.rider.features.flexity_reader.usecase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import via.rider.features.flexity_reader.FlexityReaderConfig
import via.rider.features.flexity_reader.FlexityReaderConfigRepository
import via.rider.features.flexity_reader.ProposalOption
import via.rider.infra.logging.ViaLogger

class GetProposalOptionUseCase(val flexityReaderConfigRepository: FlexityReaderConfigRepository) {
    private val logger = ViaLogger.getLogger(GetProposalOptionUseCase::class.java)

    suspend fun getProposalOption(proposalOptionsId: String) : ProposalOption? = withContext(Dispatchers.IO) {
        val config: FlexityReaderConfig = try {
            flexityReaderConfigRepository.getCachedConfig()
        } catch (e: Exception) {
            logger.error("failed to get proposal option", e)
            return@withContext null
        }

        try {
            // find returns the first option whose id equals the argument, or null when none
            // matches; this second try also covers reading the nested authenticated config.
            config.flexityReaderConfigAuthenticated.proposalOptions.find {
                it.proposalOptionsId == proposalOptionsId
            }
        } catch (e: Exception) {
            logger.error("failed to get proposal option", e)
            null
        }
    }
}
