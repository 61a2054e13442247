package via.rider.frontend.entity.verification

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * The rider's email verification, with the warning title shown while it is not verified.
 */
data class EmailVerificationState(
    @JsonProperty("state") val state: VerificationState? = null,
    @JsonProperty("warning_title") val warningTitle: String? = null,
) : Serializable
