package via.rider.frontend.entity.directions

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Another departure that can serve a transit leg. Times are epoch seconds; realTimeETA is null
 * without live data.
 */
data class AlternativeLine(
    @JsonProperty("line_info") val lineInfo: LineInfo? = null,
    @JsonProperty("trip") val trip: Trip? = null,
    @JsonProperty("real_time_eta") val realTimeETA: Long? = null,
) : Serializable {

    data class LineInfo(
        @JsonProperty("short_name") val shortName: String? = null,
        @JsonProperty("color") val color: String? = null,
    ) : Serializable

    data class Trip(
        @JsonProperty("planned_departure_ts") val plannedDepartureTs: Long? = null,
    ) : Serializable
}
