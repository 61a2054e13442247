package via.rider.frontend.entity.clientinfo

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * This app and device, sent to the server with city and settings requests.
 */
data class ClientInfo @JvmOverloads constructor(
    @JsonProperty("app_id") val appId: String? = null,
    @JsonProperty("app_version") val appVersion: String? = null,
    @JsonProperty("platform") val platform: String = "android",
    @JsonProperty("os_version") val osVersion: String? = null,
    @JsonProperty("device_model") val deviceModel: String? = null,
    @JsonProperty("locale") val locale: String? = null,
)
