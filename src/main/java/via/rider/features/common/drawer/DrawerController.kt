package via.rider.features.common.drawer

import kotlinx.coroutines.flow.StateFlow

/**
 * Shows a screen in the map screen's drawer.
 */
interface DrawerController {
    fun show(screen: DrawerScreen)

    fun currentScreen(): StateFlow<DrawerScreen>
}
