/*
 * Carries a GTFS provider name read from JSON, which may be null.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedRoutesData(
    @JsonProperty("gtfs_provider")
    val gtfsProvider: String?,
)
