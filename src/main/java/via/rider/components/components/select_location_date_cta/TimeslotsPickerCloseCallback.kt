package via.rider.components.components.select_location_date_cta

import via.rider.features.common.drawer.DrawerRouter

/**
 * Leaving the timeslots picker of the home screen closes the drawer; the schedule stays as it was.
 */
internal class TimeslotsPickerCloseCallback(
    private val drawerRouter: DrawerRouter,
) : () -> Unit {
    override fun invoke() = drawerRouter.close()
}
