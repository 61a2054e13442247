package via.rider.statemachine.events.idle

import via.rider.util.address.finder.FinderResult
import via.statemachine.Event

class OriginAddressResponseEvent : Event<FinderResult>()
