package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.states.interfaces.SwapAddressStateInterface

/**
 * The destination being typed is swapped with the origin, whose input then shows the typed text.
 */
open class SwapDestinationToOriginState : EditOriginAddressState(), SwapAddressStateInterface
