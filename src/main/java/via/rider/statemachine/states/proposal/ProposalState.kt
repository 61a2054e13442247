package via.rider.statemachine.states.proposal

import android.view.View
import com.google.android.gms.maps.model.LatLng
import via.rider.model.MarkerType
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.BaseRiderTripState
import via.rider.statemachine.states.interfaces.MarkersStateInterface

/**
 * The proposal flow. Its markers are the ones set on the core payload.
 */
abstract class ProposalState<P : ProposalStatePayload> : BaseRiderTripState<P>(), MarkersStateInterface {

    override val markers: Map<MarkerType, LatLng>
        get() = payload?.corePayload?.markers ?: emptyMap()

    /**
     * The proposal view while no list is shown (requesting, processing): visible.
     */
    open val visibility: Int
        get() = View.VISIBLE

    /**
     * The expiry countdown of the proposals; only the list states show it.
     */
    open val proposalsProgressContainerVisibility: Int
        get() = View.GONE

    open val proposalsProgressVisibility: Int
        get() = View.GONE
}
