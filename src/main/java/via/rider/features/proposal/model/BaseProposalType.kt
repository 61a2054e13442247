/*
 * Whether a proposal is for a ride now or one booked ahead; the expired dialog passes it back on
 * rebook.
 */
package via.rider.features.proposal.model

enum class BaseProposalType {
    OnDemand,
    Prescheduled,
}
