package via.rider.controllers

import android.app.Activity
import android.view.View
import via.rider.components.booking.BookingBannerView
import via.rider.components.booking.ProposalButtonsView
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent
import via.rider.statemachine.events.proposal.ClickConfirmProposalButtonEvent
import via.statemachine.Event

/**
 * The buttons and banner of a proposal the rider has picked: the main button books it, the other
 * goes back to the proposals.
 */
class AcceptedProposalController(
    private val proposalButtonsView: ProposalButtonsView,
    private val bookingBannerView: BookingBannerView,
    private val activity: Activity
) {

    val primaryListener = View.OnClickListener {
        TripStateMachine.getInstance().dispatch(Event.Builder(ClickConfirmProposalButtonEvent::class.java))
    }

    val secondaryListener = View.OnClickListener {
        TripStateMachine.getInstance().dispatch(Event.Builder(ClickActivityBackButtonEvent::class.java))
    }

    init {
        proposalButtonsView.setListeners(primaryListener, secondaryListener)
    }

    /** Shows the proposal's title and detail in the banner with the booking buttons under it. */
    fun show(title: String?, detail: String?, confirmText: String, backText: String?) {
        bookingBannerView.show(title, detail)
        proposalButtonsView.show(confirmText, backText)
    }

    fun hide() {
        bookingBannerView.hide()
        proposalButtonsView.hide()
    }
}
