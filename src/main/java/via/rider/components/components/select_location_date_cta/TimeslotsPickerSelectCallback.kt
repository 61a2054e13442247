package via.rider.components.components.select_location_date_cta

/**
 * A confirmed pick in the home screen's timeslots picker (already saved by the picker) closes the
 * drawer; the scheduler button follows the saved schedule.
 */
internal class TimeslotsPickerSelectCallback(
    private val view: SelectLocationAndDateContainerView,
) : () -> Unit {
    override fun invoke() = view.drawerRouter.close()
}
