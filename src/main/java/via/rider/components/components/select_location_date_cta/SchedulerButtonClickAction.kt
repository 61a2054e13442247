/*
 * Handles a scheduler button click as a no-argument function object. It marks the scheduler
 * tutorial target as clicked, then opens the timeslots picker drawer through the view's drawer
 * router. The drawer gets the open source reported by the timeslots view model, a close callback
 * bound to the same router, and a select callback bound to the view.
 */
package via.rider.components.components.select_location_date_cta

import via.rider.features.timeslots.ui.TimeslotsPickerDrawerScreen
import via.rider.features.timeslots.viewmodel.PrescheduleTimeslotsViewModel
import via.rider.features.tutorial.model.TutorialId
import via.rider.features.tutorial.viewmodel.TutorialOverlayViewModel

internal class SchedulerButtonClickAction(
    private val tutorialOverlayViewModel: TutorialOverlayViewModel,
    private val view: SelectLocationAndDateContainerView,
    private val timeslotsViewModel: PrescheduleTimeslotsViewModel,
) : () -> Unit {

    override fun invoke() = openTimeslotsPicker()

    private fun openTimeslotsPicker() {
        tutorialOverlayViewModel.onTutorialTargetClicked(TutorialId.SchedulerButton)
        view.drawerRouter.open(
            TimeslotsPickerDrawerScreen(
                openSource = timeslotsViewModel.getSchedulerOpenSource(),
                onCloseCallback = TimeslotsPickerCloseCallback(view.drawerRouter),
                onSelectCallback = TimeslotsPickerSelectCallback(view),
            ),
        )
    }
}
