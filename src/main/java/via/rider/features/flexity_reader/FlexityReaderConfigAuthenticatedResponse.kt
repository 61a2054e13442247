/*
 * Unwraps the authenticated settings from the response's settings field; @JsonCreator makes
 * Jackson build it through this constructor parameter.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FlexityReaderConfigAuthenticatedResponse
    @JsonCreator
    constructor(
        @JsonProperty("settings")
        val settings: FlexityReaderConfigAuthenticated,
    )
