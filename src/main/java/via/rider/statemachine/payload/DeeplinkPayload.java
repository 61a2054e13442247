/*
 * Holds one ProposalDeeplinkWrapper in a final field, set by the constructor and returned as is by
 * the getter; null is not rejected.
 */
package via.rider.statemachine.payload;

import via.rider.model.ProposalDeeplinkWrapper;

public class DeeplinkPayload {

    private final ProposalDeeplinkWrapper proposalDeeplink;

    public DeeplinkPayload(ProposalDeeplinkWrapper proposalDeeplink) {
        this.proposalDeeplink = proposalDeeplink;
    }

    public ProposalDeeplinkWrapper getProposalDeeplink() {
        return proposalDeeplink;
    }
}
