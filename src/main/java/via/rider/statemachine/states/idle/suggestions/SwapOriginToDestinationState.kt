package via.rider.statemachine.states.idle.suggestions

import via.rider.statemachine.states.interfaces.SwapAddressStateInterface

/**
 * The origin being typed is swapped with the destination, whose input then shows the typed text.
 */
open class SwapOriginToDestinationState : EditDestinationAddressState(), SwapAddressStateInterface
