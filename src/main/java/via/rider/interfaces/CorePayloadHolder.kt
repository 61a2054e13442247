package via.rider.interfaces

import via.rider.statemachine.payload.CorePayload

/** A payload holding the trip's core payload; it is what the address view model and idle handler read as [IPayloadWithCore]. */
interface CorePayloadHolder : IPayloadWithCore {
    override val corePayload: CorePayload
}
