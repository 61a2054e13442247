package via.rider.statemachine.states.proposal

/**
 * A proposal state that may show its progress as a spinner.
 */
interface OptionalSpinnerStateInterface {
    val isSpinnerMode: Boolean
}
