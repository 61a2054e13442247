package via.rider.frontend.entity.verification

/**
 * Whether the rider's email address has been verified.
 */
enum class VerificationState {
    VERIFIED,
    NOT_VERIFIED,
}
