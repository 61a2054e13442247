package via.rider.frontend.entity.location

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * How the border of a service-area polygon is drawn. Colors are "#RRGGBB" or "#AARRGGBB" strings,
 * the width is in dp.
 */
data class PolygonStyle(
    @JsonProperty("stroke_color") val strokeColor: String? = null,
    @JsonProperty("stroke_width") val strokeWidth: Float? = null,
    @JsonProperty("is_dashed") val isDashed: Boolean = false,
) : Serializable
