package via.rider.statemachine.states.interfaces

/**
 * Visibilities of the address views of the home screen in an idle state.
 */
interface IdleStateInterface {
    val originAddressVisibility: Int
    val destinationAddressVisibility: Int
    val readOnlyOriginAddressVisibility: Int
}
