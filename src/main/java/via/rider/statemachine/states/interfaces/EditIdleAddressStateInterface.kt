package via.rider.statemachine.states.interfaces

/**
 * Visibilities of the address inputs while an address is typed.
 */
interface EditIdleAddressStateInterface {
    val originInputAddressVisibility: Int
    val destinationInputAddressVisibility: Int
    val clearOriginInputButtonVisibility: Int
    val clearDestinationInputButtonVisibility: Int
    val addressesSuggestionsProgressVisibility: Int

    /**
     * The state's payload (State.getStatePayload implements it).
     */
    fun getStatePayload(): Any?
}
