package via.rider.features.common

import javax.inject.Inject
import javax.inject.Singleton
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.proposal.ui.ProposalDrawerScreen
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.managers.HeartBeatManagerKT
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState
import via.statemachine.interfaces.StateChangeListener

/**
 * Follows the trip state machine with the drawer: the proposals list opens the proposal drawer,
 * and going back to the idle states closes it, and the trip details once the ride is over.
 */
@Singleton
class StateMachineDrawerAdapter @Inject constructor(
    private val drawerRouter: DrawerRouter,
) {
    init {
        TripStateMachine.getInstance().subscribe(StateChangeListener { newState, _ ->
            when (newState) {
                is ProposalsListState<*>, is PrescheduleProposalsListState<*> ->
                    if (drawerRouter.screen.value !is ProposalDrawerScreen) drawerRouter.show(ProposalDrawerScreen())

                is IdleState<*> -> {
                    val screen = drawerRouter.screen.value
                    if (screen is ProposalDrawerScreen || screen is TripDetailsDrawerScreen && HeartBeatManagerKT.getInstance().isOnboarding()) {
                        drawerRouter.show(DrawerScreen.Closed)
                    }
                }
            }
        })
    }
}
