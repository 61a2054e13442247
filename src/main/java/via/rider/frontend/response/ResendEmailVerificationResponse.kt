package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.verification.EmailVerificationState
import via.rider.infra.frontend.response.BaseResponse

/**
 * The rider's email verification state after the mail was sent again.
 */
data class ResendEmailVerificationResponse(
    @JsonProperty("email_verification_state") val emailVerificationState: EmailVerificationState? = null,
) : BaseResponse()
