package via.rider.features.cancellation.use_case

import via.rider.repository.LocalRiderConfigurationRepository

/**
 * Whether the rider is asked why before a ride is cancelled (the rider configuration's
 * "cancellation_reasons_enabled").
 */
class IsCancellationReasonsEnableUseCase(
    private val configurationRepository: LocalRiderConfigurationRepository,
) {
    operator fun invoke(): Boolean = configurationRepository.isAppConfigurationEnabled("cancellation_reasons_enabled")
}
