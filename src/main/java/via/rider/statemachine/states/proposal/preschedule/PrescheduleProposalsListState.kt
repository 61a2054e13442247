/*
 * A preschedule state, generic over PrescheduleStatePayload subtypes, that shows both the
 * proposals progress container and its progress indicator by overriding those two visibilities
 * with View.VISIBLE.
 */
package via.rider.statemachine.states.proposal.preschedule

import android.view.View
import via.rider.statemachine.payload.PrescheduleStatePayload

open class PrescheduleProposalsListState<P : PrescheduleStatePayload> : PrescheduleState<P>() {

    override val proposalsProgressContainerVisibility: Int
        get() = View.VISIBLE

    override val proposalsProgressVisibility: Int
        get() = View.VISIBLE
}
