/*
 * Turns proposal-flow outcomes into user-facing UI: expired or cancelled proposals, timeslot
 * announcements, and payment, account, app-version and booking errors. Dialogs go through
 * DialogManager and timeslot announcements go through DrawerRouter as drawer screens. Each method
 * builds a model from Resources strings or from the given announcement or error, then wires its
 * callbacks to the trip state machine, repositories, a view model or an external activity. The
 * error dialogs are built as non-dismissible, and their back-press callbacks move the trip state
 * machine, mostly through goBack. The class holds no mutable state, so its methods can be called
 * in any order.
 */
package via.rider.features.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import com.ridewithvia.lou.saintlouis.R
import via.rider.features.common.drawer.DrawerRouter
import via.rider.features.dialog.models.AlertDialogModel
import via.rider.features.dialog.models.ErrorDialogModel
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule
import via.rider.features.proposal.model.BaseProposalType
import via.rider.features.proposal.model.ProposalModel
import via.rider.features.proposal.model.dialogs.AccountInactiveDialogModel
import via.rider.features.proposal.model.dialogs.ProposalCancellationDialogModel
import via.rider.features.proposal.model.dialogs.ProposalExpiredDialogModel
import via.rider.features.timeslots.ui.ReselectTimeslotDrawerScreen
import via.rider.features.timeslots.ui.TimeslotAnnouncementDrawerScreen
import via.rider.features.timeslots.viewmodel.HomePrescheduleTimeslotsViewModel
import via.rider.frontend.error.AccountInactiveError
import via.rider.frontend.error.InvalidTimeError
import via.rider.frontend.error.UnsupportedAppVersion
import via.rider.infra.R.string
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction
import via.rider.infra.frontend.error.APIError
import via.rider.repository.RideScheduleRepository
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.analytics.events.proposal.ProposalCancelAnalyticsEvent
import via.rider.statemachine.events.proposal.preschedule.error.OnInvalidPrescheduleTimeEvent
import via.statemachine.Event

/**
 * Resources supplies every fallback and button string, and tripStateMachine is the shared target
 * of most back-press and confirm callbacks.
 */
class ProposalDialogNavigator(
    private val drawerRouter: DrawerRouter,
    private val dialogManager: DialogManager,

    private val resources: Resources,
    private val tripStateMachine: TripStateMachine
) {

    fun showProposalExpiredDialog(
        model: ProposalModel,
        onRebookExpiredProposalConfirmed: (BaseProposalType) -> Unit,
        onRebookExpiredProposalDeclined: () -> Unit
    ) {
        // The confirm lambda reads model.proposalType when it is invoked, not when the dialog is
        // built. The second callback is an empty lambda, and the decline callback is forwarded
        // unchanged.
        dialogManager.showDialog(
            ProposalExpiredDialogModel(
                resources,
                { onRebookExpiredProposalConfirmed(model.proposalType) },
                {},
                { onRebookExpiredProposalDeclined() }
            )
        )
    }

    fun showCancelProposalDialog() {
        // The analytics event is sent as soon as the dialog is shown, before the user has chosen
        // anything, so it counts openings rather than confirmed cancellations.
        ProposalCancelAnalyticsEvent().send()

        dialogManager.showDialog(
            ProposalCancellationDialogModel(
                resources,
                {
                    // The confirm path runs in this order: pending proposal requests are
                    // cancelled, the schedule may be cleared, and only then does the state machine
                    // step back.
                    RepositoriesContainer.getInstance().proposalsRepository.cancelAllProposalRelatedRequests()
                    // When the extra-passengers module is enabled, the ride schedule repository is
                    // left untouched and keeps its data after cancellation.
                    if (!ExtraPassengersModule.getInstance().isEnabled) {
                        RideScheduleRepository.getInstance().clear()
                    }
                    tripStateMachine.goBack()
                }
            )
        )
    }

    fun showReselectTimeslotAnnouncement(announcement: Announcement) {
        val title = announcement.title ?: ""
        val body = announcement.body ?: ""
        // Each label comes from the first button whose action matches, and a missing title, body
        // or button becomes an empty string. For example, buttons [DISMISS "Close", SCHEDULE_RIDE
        // "Pick"] give primaryButtonText "Pick" and secondaryButtonText "Close". No click handlers
        // are passed to this screen here.
        val actionButton = announcement.buttons.firstOrNull { it.action == AnnouncementButtonAction.SCHEDULE_RIDE }
            ?.label ?: ""
        val dismissButton = announcement.buttons.firstOrNull { it.action == AnnouncementButtonAction.DISMISS }
            ?.label ?: ""

        drawerRouter.navigateTo(
            ReselectTimeslotDrawerScreen(
                title = title,
                subtitle = body,
                primaryButtonText = actionButton,
                secondaryButtonText = dismissButton
            )
        )
    }

    fun showPrescheduledUnavailableAnnouncement(
        announcement: Announcement,
        homePrescheduleTimeslotsViewModel: HomePrescheduleTimeslotsViewModel
    ) {
        val title = announcement.title ?: ""
        val body = announcement.body ?: ""
        // This uses the BOOK_NOW button's label, unlike the other two announcement methods, which
        // use SCHEDULE_RIDE. The action click goes to onBookNowClicked.
        val actionButton = announcement.buttons.firstOrNull { it.action == AnnouncementButtonAction.BOOK_NOW }
            ?.label ?: ""
        val dismissButton = announcement.buttons.firstOrNull { it.action == AnnouncementButtonAction.DISMISS }
            ?.label ?: ""

        drawerRouter.navigateTo(
            TimeslotAnnouncementDrawerScreen(
                headerText = title,
                bodyText = body,
                actionLabel = actionButton,
                dismissLabel = dismissButton,
                onActionButtonClicked = { homePrescheduleTimeslotsViewModel.onBookNowClicked() },
                onDismissButtonClicked = {
                    homePrescheduleTimeslotsViewModel.onBackButtonClicked()
                }
            )
        )
    }

    /**
     * This builds the same drawer screen as the prescheduled variant, but the action label comes
     * from SCHEDULE_RIDE and the action click calls onScheduleButtonClicked. Dismiss goes to
     * onBackButtonClicked in both methods.
     */
    fun showOnDemandUnavailableAnnouncement(
        announcement: Announcement,
        homePrescheduleTimeslotsViewModel: HomePrescheduleTimeslotsViewModel
    ) {
        val title = announcement.title ?: ""
        val body = announcement.body ?: ""
        val actionButton = announcement.buttons.firstOrNull { it.action == AnnouncementButtonAction.SCHEDULE_RIDE }
            ?.label ?: ""
        val dismissButton = announcement.buttons.firstOrNull { it.action == AnnouncementButtonAction.DISMISS }
            ?.label ?: ""

        drawerRouter.navigateTo(
            TimeslotAnnouncementDrawerScreen(
                headerText = title,
                bodyText = body,
                actionLabel = actionButton,
                dismissLabel = dismissButton,
                onActionButtonClicked = { homePrescheduleTimeslotsViewModel.onScheduleButtonClicked() },
                onDismissButtonClicked = {
                    homePrescheduleTimeslotsViewModel.onBackButtonClicked()
                }
            )
        )
    }

    fun showProposalPaymentErrorDialog() {
        // The button's dismiss callback does nothing, so the only navigation happens on back
        // press, which steps the state machine back. The title is the app name rather than an
        // error heading.
        dialogManager.showDialog(
            AlertDialogModel(
                dismiss = {},
                dismissible = false,
                tag = "proposal_error",
                title = resources.getString(string.app_name),
                content = resources.getString(R.string.gpay_error_booking_generate_nonce),
                button = resources.getString(string.got_it),
                onBackPressedCallback = {
                    tripStateMachine.goBack()
                }
            )
        )
    }

    fun showAccountInactiveErrorDialog(
        context: Context,
        error: AccountInactiveError
    ) {
        // Only a null message falls back to the generic server error, so an empty message is shown
        // as is. Compare this with the blank check in the unsupported-version dialog.
        val message = error.message ?: resources.getString(string.error_server)
        // An empty mailto opens an email composer with no recipient. If no app handles
        // ACTION_SENDTO, nothing is opened.
        val action = {
            try {
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
            } catch (e: ActivityNotFoundException) {
            }
        }
        // This goBack callback is handed to the dialog model together with the email action, so
        // which one runs depends on the model's own buttons.
        val dismiss = {
            tripStateMachine.goBack()
        }
        dialogManager.showDialog(AccountInactiveDialogModel(resources, message, action, dismiss))
    }

    fun showUnsupportedAppVersionErrorDialog(
        context: Context,
        error: UnsupportedAppVersion
    ) {
        // Null and blank messages both fall back, so a message of "  " is replaced by the
        // error_server string.
        val message = error.message?.takeIf { it.isNotBlank() }
            ?: resources.getString(string.error_server)
        dialogManager.showDialog(
            AlertDialogModel(
                dismiss = {
                    // Opens the store listing so the user can update the app
                    try {
                        // The store URI is built from the running app's package name. This intent
                        // is passed as the dialog's dismiss callback, and a missing market handler
                        // is swallowed so that nothing opens.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        )
                    } catch (e: ActivityNotFoundException) {
                    }
                },
                dismissible = false,
                tag = "proposal_error",
                content = message,
                button = resources.getString(R.string.update),
                onBackPressedCallback = {
                    tripStateMachine.goBack()
                }
            )
        )
    }

    /**
     * The message is passed through even when null, with no fallback string.
     */
    fun showAcceptPrescheduleProposalInvalidTimeErrorDialog(throwable: InvalidTimeError) {
        val message = throwable.message

        dialogManager.showDialog(
            AlertDialogModel(
                dismiss = {},
                dismissible = false,
                tag = "proposal_accept_error_dialog",
                content = message,
                button = resources.getString(string.got_it),
                onBackPressedCallback = {
                    tripStateMachine.dispatch(
                        Event.Builder(OnInvalidPrescheduleTimeEvent::class.java)
                            .setPayload(throwable)
                    )
                }
            )
        )
    }

    /**
     * This shares the dialog tag with the invalid-time variant but simply steps back on back
     * press. A null message is passed through unchanged.
     */
    fun showAcceptPrescheduleProposalErrorDialog(throwable: Throwable) {
        val message = throwable.message
        dialogManager.showDialog(
            AlertDialogModel(
                dismiss = {},
                dismissible = false,
                tag = "proposal_accept_error_dialog",
                content = message,
                button = resources.getString(string.got_it),
                onBackPressedCallback = {
                    tripStateMachine.goBack()
                }
            )
        )
    }

    fun showGenericThrowableProposalError(throwable: Throwable) {
        // This uses ErrorDialogModel rather than AlertDialogModel, and only a null message is
        // replaced. An empty message stays empty.
        val message = throwable.message ?: resources.getString(string.error_server)
        dialogManager.showDialog(
            ErrorDialogModel(
                dismiss = {},
                dismissible = false,
                tag = "proposal_error",
                content = message,
                button = resources.getString(string.got_it),
                onBackPressedCallback = {
                    tripStateMachine.goBack()
                }
            )
        )
    }

    fun showProposalApiErrorDialog(apiError: APIError) {
        // Like the unsupported-version dialog, this treats a blank API message as missing and
        // shows the generic server error instead.
        val message = apiError.message
            ?.takeIf { it.isNotBlank() }
            ?: resources.getString(string.error_server)

        dialogManager.showDialog(
            ErrorDialogModel(
                dismiss = {},
                dismissible = false,
                tag = "proposal_error",
                content = message,
                button = resources.getString(string.got_it),
                onBackPressedCallback = {
                    tripStateMachine.goBack()
                }
            )
        )
    }
}
