package via.rider.components.components.select_location_date_cta

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import via.rider.features.timeslots.viewmodel.HomePrescheduleTimeslotsViewModel

/**
 * A confirmed pick in the home screen's timeslots picker (already saved by the picker) goes on as
 * the home screen's schedule button does: the scheduled ride is validated, which replaces the
 * picker with the next step.
 */
internal class TimeslotsPickerSelectCallback(
    private val view: SelectLocationAndDateContainerView,
) : () -> Unit {
    override fun invoke() =
        ViewModelProvider(view.findViewTreeViewModelStoreOwner()!!)[HomePrescheduleTimeslotsViewModel::class.java].validatePrescheduledRide()
}
