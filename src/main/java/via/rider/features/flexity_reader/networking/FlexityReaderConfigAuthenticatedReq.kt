/*
 * Request body for the advanced settings call; Jackson writes the identity under "whos_asking" and
 * a fixed "settings_group" of "rider-app" beside it.
 */
package via.rider.features.flexity_reader.networking

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import via.rider.frontend.entity.auth.WhoAmI

data class FlexityReaderConfigAuthenticatedReq @JsonCreator constructor(
    @get:JsonProperty("whos_asking")
    val whoAmI: WhoAmI
) {
    @JsonProperty("settings_group")
    private val settingsGroup: String = "rider-app"
}
