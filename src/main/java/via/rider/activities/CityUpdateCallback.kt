package via.rider.activities

import via.rider.frontend.response.FeatureTogglesResponse
import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.frontend.response.GetShareConfigurationsResponse
import via.rider.infra.frontend.error.APIError
import via.rider.util.CitySynchronizer

/**
 * Stores what a city sync brings for [activity]'s city. The account and the service areas are kept
 * by their own managers as they arrive.
 */
class CityUpdateCallback(private val activity: BaseViaRiderActivity) : CitySynchronizer.CitySyncListener {
    override fun onFeatureToggles(get: FeatureTogglesResponse) {
        activity.localFeatureToggleRepository.save(get)
    }

    override fun onRiderConfiguration(get: GetRiderConfigurationResponse) {
        activity.onRiderConfigurationReceived(get)
    }

    override fun onRiderConfigurationError(error: APIError) {
        activity.onRiderConfigurationError(error)
    }

    override fun onShareConfigurations(get: GetShareConfigurationsResponse) {
        activity.shareConfigurationRepository.save(get)
    }
}
