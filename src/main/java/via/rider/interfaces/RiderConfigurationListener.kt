/*
 * Receives the rider configuration response on success, or the APIError when the request fails.
 */
package via.rider.interfaces

import via.rider.frontend.response.GetRiderConfigurationResponse
import via.rider.infra.frontend.error.APIError

interface RiderConfigurationListener {
    fun onRiderConfigurationReceived(response: GetRiderConfigurationResponse)

    fun onRiderConfigurationError(error: APIError)
}
