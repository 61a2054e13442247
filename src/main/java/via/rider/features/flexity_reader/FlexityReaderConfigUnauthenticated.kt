/*
 * Maps the settings that are available without sign-in, which here consist of a city id only.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class FlexityReaderConfigUnauthenticated
    @JsonCreator
    constructor(
        @JsonProperty("city_id")
        val cityId: Int,
    )
