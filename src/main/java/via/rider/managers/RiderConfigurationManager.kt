/*
 * Keeps the latest rider configuration in one process-wide StateFlow. onConfigurationReceived
 * replaces the value, and collectors of configuration start from null until the first response
 * arrives.
 */
package via.rider.managers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import via.rider.frontend.response.GetRiderConfigurationResponse

/**
 * Hands each new rider configuration to whoever follows [configuration], after it is stored.
 */
class RiderConfigurationManager private constructor() {
    private val configurationData = MutableStateFlow<GetRiderConfigurationResponse?>(null)

    val configuration: StateFlow<GetRiderConfigurationResponse?> = configurationData.asStateFlow()

    fun onConfigurationReceived(response: GetRiderConfigurationResponse) {
        // StateFlow skips a value equal to the current one, so an equal response does not notify
        // collectors again.
        configurationData.value = response
    }

    companion object {
        private val instance = RiderConfigurationManager()

        @JvmStatic
        fun getInstance(): RiderConfigurationManager = instance
    }
}
