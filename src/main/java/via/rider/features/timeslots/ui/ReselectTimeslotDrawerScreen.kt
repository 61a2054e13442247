/*
 * Shows a modal drawer that asks the rider to pick a new timeslot: a title and subtitle, a
 * fixed-height card holding the picker, and a row of two buttons. Content reads the timeslot state
 * from ReselectTimeslotViewModel and passes it to the picker and the primary button. The primary
 * button confirms the choice on that model and then asks HomePrescheduleTimeslotsViewModel to
 * validate the prescheduled ride. The secondary button calls the home model's back handler.
 * WithScope swallows system back presses and reacts instead to the reselect model's onBackPressed
 * flow.
 */
package via.rider.features.timeslots.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCard
import com.pelvevan.design_system.atom.PlexCtaButton
import kotlinx.coroutines.flow.collectLatest
import via.rider.features.common.drawer.DrawerScreen
import via.rider.features.timeslots.state.TimeslotsState
import via.rider.features.timeslots.viewmodel.HomePrescheduleTimeslotsViewModel
import via.rider.features.timeslots.viewmodel.ReselectTimeslotViewModel

/**
 * The four texts are shown exactly as given; the drawer keeps no other state apart from its corner
 * shape.
 */
class ReselectTimeslotDrawerScreen(
    private val title: String,
    private val subtitle: String,
    private val primaryButtonText: String,
    private val secondaryButtonText: String,
) : DrawerScreen.Modal() {
    /**
     * Only the top two corners are rounded, at 24dp; the bottom corners stay square.
     * getCornerShape returns this shape.
     */
    private val cornerShape = RoundedCornerShape(
        topStart = 24.dp,
        topEnd = 24.dp,
    )

    @Composable
    override fun Content() {
        // viewModel() resolves through the current ViewModelStoreOwner, so composables under the
        // same owner share these instances. That includes the reselect model fetched again in
        // WithScope.
        val homeModel = viewModel<HomePrescheduleTimeslotsViewModel>()
        val reselectTimeslotModel = viewModel<ReselectTimeslotViewModel>()

        // collectAsState recomposes this drawer on each emission, keeping the picker and the
        // loading flag on the primary button in step with the model.
        val state by reselectTimeslotModel.timeslotsState.collectAsState()

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(
                    start = AppTheme.spacing.large,
                    top = AppTheme.spacing.medium,
                    end = AppTheme.spacing.large,
                ),
                style = AppTheme.typography.title,
            )

            Text(
                text = subtitle,
                modifier = Modifier.padding(
                    start = AppTheme.spacing.large,
                    top = AppTheme.spacing.small,
                    end = AppTheme.spacing.large,
                ),
                style = AppTheme.typography.body,
            )

            ReselectTimeslotPicker(
                model = reselectTimeslotModel,
                state = state,
            )

            Row(
                modifier = Modifier.padding(
                    start = AppTheme.spacing.large,
                    end = AppTheme.spacing.large,
                    bottom = AppTheme.spacing.small,
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Secondary action: it does not touch the reselect model and only calls the home
                // model's back handling.
                PlexCtaButton(
                    text = secondaryButtonText,
                    modifier = Modifier.weight(1f),
                    colors = PlexButtonStyles.secondary,
                    onClick = {
                        homeModel.onBackButtonClicked()
                    },
                )

                Spacer(Modifier.width(AppTheme.spacing.small))

                // The button shows loading only while the state is TimeslotsState.Loading; any
                // other state shows it as normal.
                PlexCtaButton(
                    text = primaryButtonText,
                    modifier = Modifier.weight(1f),
                    colors = PlexButtonStyles.primary,
                    isLoading = state is TimeslotsState.Loading,
                    onClick = {
                        reselectTimeslotModel.confirmTimeslot()
                        homeModel.validatePrescheduledRide()
                    },
                )
            }
        }
    }

    @Composable
    private fun ReselectTimeslotPicker(
        model: ReselectTimeslotViewModel,
        state: TimeslotsState,
    ) {
        // The card is fixed at 200dp tall with large padding on every side, whatever the picker
        // content holds.
        PlexCard(
            modifier = Modifier
                .padding(AppTheme.spacing.large)
                .height(200.dp),
            content = {
                ReselectTimeslotPickerContent(
                    state = state,
                    model = model,
                )
            },
        )
    }

    @Composable
    override fun WithScope(content: @Composable () -> Unit) {
        val model = viewModel<ReselectTimeslotViewModel>()

        // Back presses are consumed while this drawer is shown.
        BackHandler(
            enabled = true,
            onBack = {},
        )

        // Keyed on a constant, this effect starts once when WithScope enters composition and is
        // cancelled when it leaves. If onBackPressReceived suspends, collectLatest cancels that
        // call when a newer back event arrives.
        LaunchedEffect(key1 = true) {
            model.onBackPressed.collectLatest {
                model.onBackPressReceived()
            }
        }

        // The drawer body is composed inside this scope, so the back handler and the flow
        // collection stay active for as long as it is shown.
        content()
    }

    override fun getCornerShape(): RoundedCornerShape = cornerShape
}
