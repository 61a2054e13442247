/*
 * Implemented by payloads that expose a CorePayload; the property is non-null.
 */
package via.rider.interfaces

import via.rider.statemachine.payload.CorePayload

interface IPayloadWithCore {
    val corePayload: CorePayload
}
