/*
 * Maps the signed-in settings JSON into proposal options and rider agreements, both declared as
 * non-null lists.
 */
package via.rider.features.flexity_reader

import com.fasterxml.jackson.annotation.JsonProperty

data class FlexityReaderConfigAuthenticated(
    @JsonProperty("proposal_options")
    val proposalOptions: List<ProposalOption>,
    @JsonProperty("rider_agreements")
    val riderAgreements: List<AgreementData>,
) {
    companion object {
        /**
         * A shared value with both lists empty, for cases where no authenticated settings are
         * present.
         */
        val EMPTY = FlexityReaderConfigAuthenticated(emptyList(), emptyList())
    }
}
