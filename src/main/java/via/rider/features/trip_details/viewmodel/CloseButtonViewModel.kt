package via.rider.features.trip_details.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen

/**
 * The map's button that closes the drawer is shown while the rider has the trip details open
 * themselves (not when the heartbeat opened them).
 */
class CloseButtonViewModel(application: Application) : AndroidViewModel(application) {

    val visibilityFlow: Flow<Boolean> = DrawerEntryPoint.drawerOf(application).screen
        .map { screen -> screen is TripDetailsDrawerScreen && screen.openedByUser }
        .distinctUntilChanged()
}
