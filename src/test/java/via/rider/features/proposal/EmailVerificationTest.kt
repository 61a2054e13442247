/*
 * Takes one rider through email verification against the local RiderBackend. Before the map opens,
 * the backend is told that rider 30's email is unverified. The banner is read from the map
 * activity's views. Setting a trip then leads the state machine into the email-verification error
 * state and shows the EmailVerificationDialog. Its positive button sends a resend request and
 * returns the machine to idle. After the backend flag is flipped, the banner stays shown until its
 * refresh icon is clicked; after that, the drop-off button reaches the proposals list.
 */
package via.rider.features.proposal

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.awaitOpeningSuggestions
import via.rider.dialog.dialogs.EmailVerificationDialog
import via.rider.drainRequests
import via.rider.runUntil
import via.rider.setTripOnMap
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.error.GetProposalEmailVerificationErrorState

/**
 * A rider whose email the server holds as unverified sees the home sheet's banner and is refused proposals
 * with the verification dialog; once the email is verified the banner's refresh hides it and the trip gets proposals.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class EmailVerificationTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun anUnverifiedRiderResendsTheMailAndGetsProposalsOnceVerified() {
        // The backend is started and the flag set before startHomeMap, so the map opens against an
        // unverified email.
        RiderBackend.start()
        RiderBackend.setEmailVerified(30, false)
        controller = startHomeMap(riderId = 30)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        val banner = map.findViewById<View>(R.id.infoContainer)
        // The banner is only checked after the opening suggestions are in, so the home sheet has
        // settled.
        awaitOpeningSuggestions()
        runUntil { banner.isShown }
        assertEquals("Please verify rider30@example.com", map.findViewById<TextView>(R.id.tvEmailVerificationTitle).text.toString())

        setTripOnMap(map)
        // The fragment must exist and its dialog must be showing. A dialog that is created but not
        // shown keeps the loop waiting.
        runUntil { map.supportFragmentManager.fragments.any { it is EmailVerificationDialog && it.dialog?.isShowing == true } }
        assertTrue(machine.state is GetProposalEmailVerificationErrorState)
        val dialog = map.supportFragmentManager.fragments.filterIsInstance<EmailVerificationDialog>().single().dialog as AlertDialog
        // Pending main-looper work runs before the dialog's title and buttons are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Verify your email", shadowOf(dialog).title.toString())
        assertEquals("Open mail", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Requests made so far are taken and ignored, so the list read after the click shows what
        // the click itself sent.
        drainRequests()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { !dialog.isShowing && machine.state is IdleState<*> }
        assertTrue(drainRequests().contains("/account/rider/email_verification/resend"))
        // Checks every log line recorded under the StateMachine tag during the test for the text
        // EmailVerification.
        assertTrue(ShadowLog.getLogsForTag("StateMachine").none { "EmailVerification" in it.msg })

        // Changing the flag alone changes nothing on screen: the banner is still expected to show
        // until the refresh icon is clicked.
        RiderBackend.setEmailVerified(30, true)
        runUntil { banner.isShown }
        map.findViewById<View>(R.id.ivRefreshEmailVerification).performClick()
        runUntil { !banner.isShown }
        // The refresh icon is expected to refetch the account, which is what hides the banner.
        assertTrue(drainRequests().contains("/account/rider/get"))

        map.findViewById<View>(R.id.btnSetDropoff).performClick()
        // Twenty seconds are allowed here, as in the other tests that wait for proposals to be
        // fetched.
        runUntil(20_000) { machine.state is ProposalsListState<*> }
    }
}
