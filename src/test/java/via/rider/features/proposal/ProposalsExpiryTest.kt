/*
 * Lets every listed proposal expire and checks the prompt that follows. The ProposalViewModel's
 * timer must be running. The main looper is then advanced by the timer's full length until a
 * dialog shows. The sections must be unchanged and the expired proposal reported as on-demand. The
 * dialog's positive button must lead back to a new list fetched from the server.
 */
package via.rider.features.proposal

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.features.proposal.model.BaseProposalType
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.viewmodel.ProposalViewModel

/**
 * Expiry: when every listed proposal has a time to expiry, its end keeps the list and asks the rider to
 * request another ride, which asks the server again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ProposalsExpiryTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun whenEveryProposalExpiresTheRiderIsAskedToRequestAnotherRide() {
        controller = startAtProposals(riderId = 111)
        val proposals = ViewModelProvider(controller!!.get())[ProposalViewModel::class.java]
        runUntil { proposals.getTimerState().value.isActive }
        // The list is captured here to check that expiry leaves it as it was, and later that the
        // new list differs from it.
        val listed = proposals.getSections().value
        // Requests made so far are taken and ignored, so the final check sees only the refetch.
        drainRequests()

        // The clock is moved by the countdown's full length in one step, for example 90 seconds
        // for a totalSeconds of 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(proposals.getTimerState().value.totalSeconds.toLong()))
        // Waits for whichever dialog was shown last, the expiry prompt being expected.
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertEquals(BaseProposalType.OnDemand, proposals.getExpiredProposal().value!!.proposalType)
        // While the dialog is up, the sections are unchanged: expiry here does not replace the
        // items.
        assertEquals(listed, proposals.getSections().value)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This ride is no longer available.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Reaching the list state is not enough: the sections must also differ from those captured
        // before expiry.
        runUntil(20_000) { TripStateMachine.getInstance().state is ProposalsListState<*> && proposals.getSections().value != listed }
        assertTrue(drainRequests().contains("/ops/rider/proposal/get"))
    }
}
