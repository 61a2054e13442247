package via.rider.model.payments

/**
 * A payment failed for a technical reason (network, provider outage) rather than a declined method.
 */
class TechnicalIssueException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
