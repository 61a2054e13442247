package via.rider.statemachine

import via.statemachine.StateMachine

object StateMachineUtils {

    /**
     * True when the machine's current state is an instance of any of the classes.
     */
    @JvmStatic
    fun isInAnyState(stateMachine: StateMachine, vararg stateClasses: Class<*>): Boolean =
        stateClasses.any { stateMachine.isStateInstanceOf(it) }
}
