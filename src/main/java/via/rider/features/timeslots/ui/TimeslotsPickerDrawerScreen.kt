package via.rider.features.timeslots.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.timeslots.state.TimeslotsState
import via.rider.features.timeslots.viewmodel.ReselectTimeslotViewModel
import via.rider.statemachine.analytics.states.prescheduling.SchedulerOpenAnalyticsSource

/**
 * The scheduler: the rider picks how the ride is timed and confirms it ([onSelectCallback]) or
 * leaves ([onCloseCallback], also on back).
 */
class TimeslotsPickerDrawerScreen(
    val openSource: SchedulerOpenAnalyticsSource,
    private val onSelectCallback: () -> Unit,
    private val onCloseCallback: () -> Unit,
) : DrawerScreen.Modal() {

    @Composable
    override fun Content() {
        val model = viewModel<ReselectTimeslotViewModel>()
        val state by model.timeslotsState.collectAsState()
        Column {
            Column(Modifier.height(240.dp)) {
                ReselectTimeslotPickerContent(state = state, model = model)
            }
            Row(Modifier.padding(AppTheme.spacing.large)) {
                PlexCtaButton(
                    onClick = onCloseCallback,
                    modifier = Modifier.weight(1f),
                    text = stringResource(android.R.string.cancel),
                    colors = PlexButtonStyles.secondary,
                )
                Spacer(Modifier.width(AppTheme.spacing.small))
                PlexCtaButton(
                    onClick = {
                        model.confirmTimeslot()
                        onSelectCallback()
                    },
                    modifier = Modifier.weight(1f),
                    text = stringResource(android.R.string.ok),
                    colors = PlexButtonStyles.primary,
                    enabled = (state as? TimeslotsState.Loaded)?.selectedMethod != null,
                )
            }
        }
    }

    @Composable
    override fun WithScope(content: @Composable () -> Unit) {
        BackHandler(onBack = onCloseCallback)
        content()
    }
}
