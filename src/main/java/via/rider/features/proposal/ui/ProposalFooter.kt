/*
 * Builds the footer of a ride proposal screen in Jetpack Compose: a top row with an optional
 * payment chip and a passenger indicator, then a row with a booking button and an optional
 * schedule button, then a bottom gap. ProposalFooter is the entry point and hands its payment
 * model, passenger state and ProposalFooterState down to smaller composables. The schedule button
 * gets a PrescheduleTimeslotsViewModel through viewModel(). When tapped, it opens a timeslot
 * picker through the drawer router taken from the application context. Closing the picker shows
 * ProposalDrawerScreen again, and choosing a slot asks the activity-scoped
 * HomePrescheduleTimeslotsViewModel to validate the prescheduled ride.
 */
package via.rider.features.proposal.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ridewithvia.lou.saintlouis.R
import com.pelvevan.design_system.AppTheme
import com.pelvevan.design_system.atom.PlexButtonStyles
import com.pelvevan.design_system.atom.PlexCtaButton
import com.pelvevan.design_system.atom.plexIconFromResource
import com.pelvevan.design_system.molecule.PlexIconChip
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.common.ui.PassengerChip
import via.rider.features.extra_passengers.state.Disabled
import via.rider.features.extra_passengers.state.PassengerActionState
import via.rider.features.payment_methods.model.PaymentMethodUiModel
import via.rider.features.proposal.model.ProposalFooterState
import via.rider.features.timeslots.ui.TimeslotsPickerDrawerScreen
import via.rider.features.timeslots.viewmodel.HomePrescheduleTimeslotsViewModel
import via.rider.features.timeslots.viewmodel.PrescheduleTimeslotsViewModel
import via.rider.util.ContextUtils
import via.rider.util.StringUtil
import via.rider.util.TestTags
import via.rider.util.passengers.PassengersUtil

/**
 * Draws an 8dp rounded badge with a 4dp dot centred in it. The caller positions it only through
 * the passed modifier, as scheduleComposable does at the icon's bottom-end corner.
 */
@Composable
fun ModifiedScheduleBadge(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AppTheme.colors.badgeBackground),
    ) {
        Box(
            modifier = Modifier
                .size(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(AppTheme.colors.badgeDot)
                .align(Alignment.Center),
        )
    }
}

/**
 * Any state other than Disabled shows the PassengerChip with a plural label, while Disabled falls
 * back to the plain PassengerCountItem. passengerCount goes to pluralStringResource twice: once to
 * pick the plural form and once as the format argument. For example, 3 picks the plural form for
 * three and fills in "3".
 */
@Composable
private fun PassengerChipComposable(passengerActionState: PassengerActionState, passengerCount: Int) {
    if (passengerActionState !is Disabled) {
        PassengerChip(
            Modifier.padding(horizontal = AppTheme.spacing.iconGap),
            pluralStringResource(
                R.plurals.numberOfPassengers,
                passengerCount,
                passengerCount,
            ),
            false,
            true,
            false,
        )
    } else {
        PassengerCountItem(passengerCount)
    }
}

/**
 * Read-only passenger display made of an icon followed by the count. It is used when passenger
 * actions are Disabled.
 */
@Composable
fun PassengerCountItem(passengerCount: Int) {
    Row(
            modifier = Modifier
                    .padding(horizontal = AppTheme.spacing.itemGap),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
    ) {
        plexIconFromResource(
            id = R.drawable.ic_passenger,
            modifier = Modifier
                        .padding(end = AppTheme.spacing.iconGap),
        )

        Text(
                modifier = Modifier
                    .semantics {
                        // The visible text is only the bare number, so this semantics block gives
                        // screen readers a fuller phrase built by PassengersUtil from the same
                        // count.
                        contentDescription = PassengersUtil.getPassengersDescription(
                                passengerCount,
                                false,
                        )
                    },
                text = passengerCount.toString(),
                style = AppTheme.typography.body,
        )
    }
}

/**
 * Shows the current payment method as a clickable icon chip. The visible name is cut by
 * StringUtil.truncate with a limit of 10 and also held to one ellipsized line.
 */
@Composable
fun PaymentChip(currentPaymentMethod: PaymentMethodUiModel, paymentOnClick: () -> Unit) {
    // When displayName is null, no talkback string is built and the chip gets a null
    // contentDescription.
    val finalTalkBackDescription = currentPaymentMethod.displayName?.let {
        stringResource(id = R.string.talkback_payment_method_chip, it)
    }

    PlexIconChip(
            icon = currentPaymentMethod.icon,
            text = StringUtil.truncate(currentPaymentMethod.displayName, 10),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            contentDescription = finalTalkBackDescription,
            onClick = paymentOnClick,
    )
}

/**
 * Lays out the whole footer. Reading isConfirmButtonEnabled.value during composition makes the
 * footer recompose when that state changes, and a null state leaves the button enabled.
 * shouldShowTimer and the timer values are passed straight through to PlexCtaButton.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Suppress("LongParameterList")
@Composable
fun ProposalFooter(
        modifier: Modifier = Modifier,
        model: PaymentMethodUiModel?,
        passengerCount: Int,
        passengerActionState: PassengerActionState,
        proposalScheduleModel: ProposalFooterState,
        buttonText: String?,
        paymentOnClick: () -> Unit = {},
        buttonOnClick: () -> Unit = {},
        isConfirmButtonEnabled: State<Boolean>? = null,
        shouldShowTimer: State<Boolean>? = null,
        timerAnimationTime: Int,
        timerProgressStartValue: Float = 1.0f,
) {
    // The context is read here because the click lambdas further down are not composable and
    // cannot read LocalContext themselves.
    val context = LocalContext.current

    Column(
            modifier = modifier
                .semantics { testTagsAsResourceId = true }
                .background(AppTheme.colors.surface)
                .padding(horizontal = AppTheme.spacing.edgePadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
    ) {
        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = AppTheme.spacing.itemGap),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null model no payment chip is drawn, but the weighted spacer still pushes the
            // passenger indicator to the right edge.
            model?.let {
                PaymentChip(
                        currentPaymentMethod = it,
                        paymentOnClick = paymentOnClick,
                )
            }
            // The weight takes all leftover width, so the passenger indicator sits at the end of
            // the row whether or not the payment chip is present.
            Spacer(Modifier.weight(1f))
            PassengerChipComposable(passengerActionState, passengerCount)
        }
        Row(
                verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null buttonText removes the booking button, while the spacer and the schedule
            // button are still laid out.
            buttonText?.let {
                // The vertical padding depends on whether a schedule subtitle is shown:
                // edgePadding without a subtitle and itemGap with one.
                PlexCtaButton(
                        modifier = Modifier
                            .semantics { testTagsAsResourceId = true }
                            .testTag(TestTags.PREFIX + "proposalBookRide")
                            .weight(1f),
                        text = it,
                        subText = proposalScheduleModel.scheduleSubtitle,
                        padding = PaddingValues(
                                horizontal = AppTheme.spacing.buttonPadding,
                                vertical = if (proposalScheduleModel.scheduleSubtitle == null) AppTheme.spacing.edgePadding else AppTheme.spacing.itemGap,
                        ),
                        colors = PlexButtonStyles.primary,
                        enabled = isConfirmButtonEnabled?.value ?: true,
                        onClick = buttonOnClick,
                        shouldShowTimer = shouldShowTimer,
                        timerAnimationTime = timerAnimationTime,
                        timerProgressStartValue = timerProgressStartValue,
                )
            }

            Spacer(Modifier.width(AppTheme.spacing.itemGap))

            // The schedule button appears only when the footer state reports that scheduling is
            // possible.
            if (proposalScheduleModel.canSchedule()) {
                ProposalScheduleButton(proposalScheduleModel = proposalScheduleModel, context = context)
            }
        }

        Spacer(Modifier.height(AppTheme.spacing.bottomGap))
    }
}

/**
 * Icon-only secondary button whose talkback label includes the state's scheduleDescription().
 * viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so repeated
 * recompositions reuse the same view model.
 */
@Composable
private fun ProposalScheduleButton(proposalScheduleModel: ProposalFooterState, context: Context) {
    val timeslotsViewModel = viewModel<PrescheduleTimeslotsViewModel>()

    // The click handler receives the view model and context captured during composition, because
    // it runs outside composition.
    PlexCtaButton(
            onClick = { showTimeslotsPickerDrawerScreen(timeslotsViewModel, context) },
            iconOnly = true,
            iconComposable = {
                scheduleComposable(proposalScheduleModel = proposalScheduleModel)
            },
            colors = PlexButtonStyles.secondary,
            iconTalkbackLabel = stringResource(
                    id = R.string.talkback_time_and_date_chip,
                    proposalScheduleModel.scheduleDescription(),
            ),
    )
}

/**
 * Date icon at 24dp, overlaid with the badge when the schedule is not the default one.
 */
@Composable
private fun scheduleComposable(proposalScheduleModel: ProposalFooterState) {
    Box {
        plexIconFromResource(
                modifier = Modifier
                        .size(24.dp),
                id = R.drawable.ic_plex_date,
                tint = AppTheme.colors.iconPrimary,
        )

        // The badge marks a schedule that differs from the default one
        if (!proposalScheduleModel.isDefaultSchedule()) {
            ModifiedScheduleBadge(modifier = Modifier.align(Alignment.BottomEnd))
        }
    }
}

/**
 * Plain function, not composable, so it needs the view model and context passed in. The drawer
 * router is looked up from the application context. The select callback instead resolves the
 * hosting activity from the original context, and the !! throws if ContextUtils finds no activity.
 */
fun showTimeslotsPickerDrawerScreen(
        timeslotsViewModel: PrescheduleTimeslotsViewModel,
        context: Context,
) {
    val appContext = context.applicationContext

    // The same router instance is captured by the close callback, so closing the picker replaces
    // it with a fresh ProposalDrawerScreen on that router.
    val drawerRouter = DrawerEntryPoint.drawerOf(appContext)

    // The open source comes from the preschedule view model at the moment the drawer is opened,
    // not when the footer was composed.
    drawerRouter.show(
            TimeslotsPickerDrawerScreen(
                    openSource = timeslotsViewModel.getSchedulerOpenSource(),
                    onCloseCallback = {
                        drawerRouter.show(ProposalDrawerScreen())
                    },
                    onSelectCallback = { ViewModelProvider(ContextUtils.getActivity(context)!!)[HomePrescheduleTimeslotsViewModel::class.java].validatePrescheduledRide() },
            ),
    )
}
