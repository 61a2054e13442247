package via.rider.features.common.repository

import via.rider.frontend.entity.location.ViaLatLng
import via.rider.interfaces.CorePayloadHolder
import via.rider.statemachine.TripStateMachine

/**
 * The pickup and drop-off points of the trip being set up, read from the trip state machine.
 */
class OriginDestinationRepository {
    val originLatLng: ViaLatLng?
        get() = corePayloadHolder()?.corePayload?.originLatLng

    val destinationLatLng: ViaLatLng?
        get() = corePayloadHolder()?.corePayload?.destinationLatLng

    private fun corePayloadHolder(): CorePayloadHolder? =
        TripStateMachine.getInstance().state?.payload as? CorePayloadHolder
}
