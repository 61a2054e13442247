/*
 * Copies an unavailable provider from the server response into the list's model field for field,
 * changing no value.
 */
package via.rider.features.proposal.mapper

import via.rider.features.proposal.model.UnavailableProposal
import via.rider.frontend.response.UnavailableProvider

object UnavailableProposalMapper {
    fun map(unavailable: UnavailableProvider): UnavailableProposal = UnavailableProposal(
        rideSupplier = unavailable.rideSupplier,
        proposalType = unavailable.proposalType,
        message = unavailable.message,
    )
}
