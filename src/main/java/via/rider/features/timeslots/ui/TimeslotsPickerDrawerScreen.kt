/*
 * Shows a modal drawer with two view models. ReselectTimeslotViewModel supplies the method list
 * and the slots held for each method. PrescheduleTimeslotsViewModel starts the fetch, reports
 * loading and receives the schedule of the tapped slot. Tapping a slot makes it the local choice
 * and pushes its schedule at once. OK then confirms the method, confirms the selection and calls
 * back. Cancel and back only call the close callback.
 */
package via.rider.features.timeslots.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import java.util.Date
import via.rider.components.timepicker.timeslots.RideSchedule
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.timeslots.model.PickerLoadingState
import via.rider.features.timeslots.state.TimeslotsState
import via.rider.features.timeslots.viewmodel.PrescheduleTimeslotsViewModel
import via.rider.features.timeslots.viewmodel.ReselectTimeslotViewModel
import via.rider.frontend.entity.timeslots.Timeslot
import via.rider.statemachine.analytics.states.prescheduling.SchedulerOpenAnalyticsSource

/**
 * The scheduler: the rider picks how the ride is timed and one of that method's slots (fetched
 * for every method when the picker opens) and confirms it ([onSelectCallback]), which saves the
 * schedule, or leaves ([onCloseCallback], also on back).
 */
class TimeslotsPickerDrawerScreen(
    val openSource: SchedulerOpenAnalyticsSource,
    private val onSelectCallback: () -> Unit,
    private val onCloseCallback: () -> Unit,
) : DrawerScreen.Modal() {

    @Composable
    override fun Content() {
        // Both view models come from the nearest ViewModelStoreOwner, so the same instances
        // survive recomposition.
        val model = viewModel<ReselectTimeslotViewModel>()
        val timeslotsModel = viewModel<PrescheduleTimeslotsViewModel>()
        val state by model.timeslotsState.collectAsState()
        val pickerState by timeslotsModel.getPickerState().observeAsState()
        // Lives only in this composition and starts null, which keeps OK disabled until a slot is
        // tapped; it is not cleared when the method changes.
        var chosen by remember { mutableStateOf<Timeslot?>(null) }
        // Keyed on Unit, so the fetch starts once when Content enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { timeslotsModel.fetchTimeslots() }
        Column {
            Column(Modifier.height(240.dp)) {
                ReselectTimeslotPickerContent(state = state, model = model)
            }
            // Null while the methods are loading or failed, and while nothing is selected.
            val method = (state as? TimeslotsState.Loaded)?.selectedMethod
            // Null while the picker state is not yet observed or is loading, so the row stays
            // empty. After that it reads whatever the repository holds for the method, or an empty
            // list.
            val slots = if (pickerState == null || pickerState is PickerLoadingState) null else model.timeslotsOf(method)
            LazyRow {
                items(slots.orEmpty()) { slot ->
                    Row(
                        modifier = Modifier.clickable {
                            chosen = slot
                            // startTs and endTs are in seconds and Date takes milliseconds, so a
                            // startTs of 90 becomes Date(90000).
                            timeslotsModel.setRideSchedule(RideSchedule(Date(slot.startTs * 1000), Date(slot.endTs * 1000)))
                            // Called after setRideSchedule, so it runs with the new schedule
                            // already set.
                            timeslotsModel.onScheduleChanged()
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so taps go to the row's clickable; the radio only shows
                        // whether this slot equals the local choice.
                        RadioButton(selected = slot == chosen, onClick = null)
                        Text(text = slot.label.orEmpty(), style = AppTheme.typography.body)
                    }
                }
            }
            Row(Modifier.padding(AppTheme.spacing.large)) {
                // Cancel leaves both view models untouched and only calls the close callback.
                PlexCtaButton(
                    onClick = onCloseCallback,
                    modifier = Modifier.weight(1f),
                    text = stringResource(android.R.string.cancel),
                    colors = PlexButtonStyles.secondary,
                )
                Spacer(Modifier.width(AppTheme.spacing.small))
                // The method is stored before the selection is confirmed and the caller is told.
                // OK is enabled only with a selected method and a chosen slot that is in the
                // current method's list. Switching method therefore disables OK until a slot of
                // the new method is tapped.
                PlexCtaButton(
                    onClick = {
                        model.confirmTimeslot()
                        timeslotsModel.confirmSelection()
                        onSelectCallback()
                    },
                    modifier = Modifier.weight(1f),
                    text = stringResource(android.R.string.ok),
                    colors = PlexButtonStyles.primary,
                    enabled = (state as? TimeslotsState.Loaded)?.selectedMethod != null && chosen?.let { slots?.contains(it) } == true,
                )
            }
        }
    }

    @Composable
    override fun WithScope(content: @Composable () -> Unit) {
        // While the drawer's content is composed, system back goes to the close callback, the same
        // path as Cancel.
        BackHandler(onBack = onCloseCallback)
        content()
    }
}
