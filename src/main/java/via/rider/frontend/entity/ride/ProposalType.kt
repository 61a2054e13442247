package via.rider.frontend.entity.ride

/**
 * Whether a proposal can be booked right away or is still pending.
 */
enum class ProposalType {
    IMMEDIATE,
    PENDING,
}
