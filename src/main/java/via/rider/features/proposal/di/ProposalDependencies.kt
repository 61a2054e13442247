/*
 * Gives screens outside Hilt injection a proposal dialog navigator and a back navigator. Each call
 * builds a new one. The dialog navigator takes the drawer of the given context, the dialog manager
 * from the singleton graph, the context's resources and the trip state machine singleton.
 */
package via.rider.features.proposal.di

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.dialog.DialogManager
import via.rider.features.dialog.ProposalDialogNavigator
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent

/**
 * The proposal flow's helpers for screens that are not injected.
 */
class ProposalDependencies private constructor(private val context: Context) {

    /**
     * The drawer is taken from the context as given, not from its application context, while the
     * dialog manager is always looked up from the application context.
     */
    fun getDialogNavigator(): ProposalDialogNavigator = ProposalDialogNavigator(
        DrawerEntryPoint.drawerOf(context),
        EntryPoints.get(context.applicationContext, DialogManagerEntryPoint::class.java).dialogManager(),
        context.resources,
        TripStateMachine.getInstance()
    )

    fun getProposalNavigator(): ProposalNavigator = ProposalNavigator(TripStateMachine.getInstance())

    /**
     * Moves the proposal flow back one step, as the activity's back button does.
     */
    class ProposalNavigator(private val tripStateMachine: TripStateMachine) {
        // Dispatches the same event class as the activity's back button, so the trip state machine
        // picks the previous step.
        fun navigateBack() {
            tripStateMachine.dispatch(ClickActivityBackButtonEvent::class.java)
        }
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DialogManagerEntryPoint {
        fun dialogManager(): DialogManager
    }

    /**
     * get and getInstance behave the same: each returns a new instance built on the given context.
     */
    companion object {
        @JvmStatic
        fun get(context: Context) = ProposalDependencies(context)

        @JvmStatic
        fun getInstance(context: Context) = ProposalDependencies(context)
    }
}
