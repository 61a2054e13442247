/*
 * Base of the list states. It switches both proposal progress views from ProposalState's GONE to
 * VISIBLE and leaves P open for subclasses.
 */
package via.rider.statemachine.states.proposal

import android.view.View
import via.rider.statemachine.payload.ProposalStatePayload

open class ProposalsListState<P : ProposalStatePayload> : ProposalState<P>() {

    override val proposalsProgressContainerVisibility: Int
        get() = View.VISIBLE

    override val proposalsProgressVisibility: Int
        get() = View.VISIBLE
}
