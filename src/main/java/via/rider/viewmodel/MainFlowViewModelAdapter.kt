package via.rider.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import via.rider.activities.multileg.TripDetailsViewModel
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.poi.viewmodel.PoiViewModel
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.IdleState
import via.statemachine.State

/**
 * Picks the view model that owns the map for what is on screen: the idle view model in the idle
 * states, the trip details while a regular drawer shows a booked ride, none otherwise.
 */
class MainFlowViewModelAdapter(
    private val drawerRouter: DrawerRouter,
    private val tripStateMachine: TripStateMachine,
    proposalViewModel: ProposalViewModel?,
    private val tripDetailsViewModel: TripDetailsViewModel,
    private val idleViewModel: IdleViewModel,
    poiViewModel: PoiViewModel
) {

    /** The provider that owns the map now. */
    var visibleProvider: MapCallbackProvider? = null
        private set

    fun getMapCallbackFlow(): Flow<MapCallbackProvider?> =
        combine(tripStateMachine.getStateFlow(), drawerRouter.screenFlow) { state, screen ->
            providerFor(state, screen)
        }.distinctUntilChanged()

    private fun providerFor(state: State<*>?, screen: DrawerScreen): MapCallbackProvider? {
        val provider: MapCallbackProvider? = when {
            screen is TripDetailsDrawerScreen -> tripDetailsViewModel
            state is IdleState<*> -> idleViewModel
            screen is DrawerScreen.Regular && state !is IdleState<*> -> tripDetailsViewModel
            else -> null
        }
        if (provider !== visibleProvider) {
            visibleProvider?.onVisibilityChanged(false)
            provider?.onVisibilityChanged(true)
            visibleProvider = provider
        }
        return provider
    }
}
