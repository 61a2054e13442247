package via.rider.interfaces

/** The same contract as [IPayloadWithCore], under the name most callers use. */
interface CorePayloadHolder : IPayloadWithCore
