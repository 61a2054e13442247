/*
 * Holds two proposal options ids, one for booking legs and one for public transit legs; either may
 * be null.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

data class IntegratedTransitAllowedLegsType(
    @JsonProperty("booking_proposal_options_id")
    val bookingProposalOptionsId: String?,
    @JsonProperty("public_transit_proposal_options_id")
    val publicTransitProposalOptionsId: String?,
)
