package via.rider.viewmodel

/**
 * A view model that hosts part of the booking flow: its error states and the proposal chosen in it.
 */
interface StateMachineHost : ProposalSelectionHandler {
    fun getErrorStates(): List<Class<*>>
}
