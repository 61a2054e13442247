package via.rider.managers

import via.rider.ViaRiderApplication
import via.rider.repository.LocalRiderConfigurationRepository

/**
 * Whether proposals show how their price is made up, as the rider configuration sets it.
 */
object PriceBreakdownManager {
    @JvmStatic
    fun isEnabled(): Boolean =
        LocalRiderConfigurationRepository.getInstance(ViaRiderApplication.getInstance())
            .isAppConfigurationEnabled("price_breakdown")
}
