package via.rider.interfaces

import via.rider.statemachine.payload.CorePayload

interface CorePayloadHolder {
    val corePayload: CorePayload
}
