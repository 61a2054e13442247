/*
 * Trip state whose payload is a Throwable; service areas stay shown.
 */
package via.rider.statemachine.states


open class AuthErrorState : BaseRiderTripState<Throwable>()
