/*
 * Builds an AlertDialog from the announcement and listeners the Builder writes into fields, then
 * rewires the action buttons once shown. A state machine observer started in onCreate runs
 * alongside, so the fragment closes either through the neutral button or on a state change.
 */
package via.rider.dialog.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import via.rider.infra.entity.announcement.Announcement
import via.rider.infra.entity.announcement.AnnouncementButtonAction
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.proposal.error.GetProposalEmailVerificationErrorState

/**
 * Asks the rider to verify their email. The announcement's buttons (resend, open mail) keep the
 * dialog open; the close button reports and closes it. It closes too once the trip leaves the refusal (a resend done).
 */
class EmailVerificationDialog : DialogFragment() {
    private var announcement: Announcement? = null
    private var actionListener: ((AnnouncementButtonAction) -> Unit)? = null
    private var closeClickListener: ((DialogInterface) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveData sends the latest state when the fragment starts, so a state that has already
        // changed closes it at once; the loss-allowing dismiss still works after state is saved.
        TripStateMachine.getInstance().stateLiveData.observe(this) { if (it !is GetProposalEmailVerificationErrorState) dismissAllowingStateLoss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Ignores back press and outside touch.
        isCancelable = false
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(announcement?.title)
            .setMessage(announcement?.body)
            .setNeutralButton(android.R.string.cancel) { dialogInterface, _ -> closeClickListener?.invoke(dialogInterface) }
            .create()
        // Buttons without an action are skipped and at most two remain: the first goes positive,
        // the second negative.
        val actionButtons = announcement?.buttons.orEmpty().filter { it.action != null }.take(2)
        dialog.setOnShowListener {
            actionButtons.forEachIndexed { index, button ->
                val slot = if (index == 0) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
                // Swapping the button view's click listener after show bypasses AlertDialog's
                // dismiss-after-click, so these buttons keep the dialog open.
                dialog.getButton(slot)?.setOnClickListener { button.action?.let { actionListener?.invoke(it) } }
            }
        }
        actionButtons.forEachIndexed { index, button ->
            val slot = if (index == 0) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
            // Placeholder listeners create the labeled buttons; the views exist only after show,
            // so the real handlers are wired in the show listener.
            dialog.setButton(slot, button.label) { _, _ -> }
        }
        return dialog
    }

    class Builder {
        private val dialog = EmailVerificationDialog()

        fun setAnnouncement(announcement: Announcement?) = apply { dialog.announcement = announcement }

        fun setActionListener(listener: (AnnouncementButtonAction) -> Unit) = apply { dialog.actionListener = listener }

        fun setCloseClickListener(listener: (DialogInterface) -> Unit) = apply { dialog.closeClickListener = listener }

        fun build(): EmailVerificationDialog = dialog
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
