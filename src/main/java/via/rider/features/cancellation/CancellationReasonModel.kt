/*
 * One reason from the server's list, read by Jackson, where only the reason id must be present.
 */
package via.rider.features.cancellation

import com.fasterxml.jackson.annotation.JsonProperty

data class CancellationReasonModel(
    @JsonProperty("reason_id") val reasonId: String,
    @JsonProperty("public_reason_text") val publicReasonText: String?,
)
