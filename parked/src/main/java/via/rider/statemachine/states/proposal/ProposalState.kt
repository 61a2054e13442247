package via.rider.statemachine.states.proposal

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
}
