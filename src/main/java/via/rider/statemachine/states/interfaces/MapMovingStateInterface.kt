/*
 * An empty marker interface: it declares no members, so it only tags a state's type.
 */
package via.rider.statemachine.states.interfaces

interface MapMovingStateInterface
