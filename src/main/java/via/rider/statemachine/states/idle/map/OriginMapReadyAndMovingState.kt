/*
 * Extends SetOriginMovingToCurrentLocationState, so it is also a SetOriginState, and adds no
 * members.
 */
package via.rider.statemachine.states.idle.map

import via.rider.statemachine.states.interfaces.MapMovingStateInterface

open class OriginMapReadyAndMovingState : SetOriginMovingToCurrentLocationState(), MapMovingStateInterface
