/*
 * Wraps the unauthenticated settings under the JSON settings key, and Jackson builds it through
 * the annotated constructor.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FlexityReaderConfigUnauthenticatedResponse
    @JsonCreator
    constructor(
        @JsonProperty("settings")
        val settings: FlexityReaderConfigUnauthenticated,
    )
