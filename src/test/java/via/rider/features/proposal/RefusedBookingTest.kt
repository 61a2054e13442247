/*
 * Books an offer that the server has already accepted and checks how the refusal is shown. Before
 * the rider taps book, the test calls the accept endpoint directly through the app's own Retrofit
 * instance. The searching screen is built from the map's started intent. It must finish while a
 * dialog shows, and the state machine must be in the acceptance-refused error state. OK on that
 * dialog must bring back the plain proposals list.
 */
package via.rider.features.proposal

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.rider.AppContainer
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.features.timeslots.clickBookRide
import via.rider.repository.ProposalsApi
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.statemachine.states.proposal.error.AcceptProposalAcceptanceRefusedErrorState

/** Refused: the offer was taken meanwhile (booked elsewhere), the server refuses it and the app shows why. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class RefusedBookingTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun aRefusedBookingClosesTheSearchAndShowsTheServersError() {
        controller = startAtProposals(riderId = 131)
        val map = controller!!.get()
        // The offer is read from the state payload, so the direct accept below takes the very
        // proposal the app has selected.
        val offer = (TripStateMachine.getInstance().state.payload as ProposalStatePayload).selectedProposalContainer.proposal
        val who = mapOf("id" to 131, "auth_token" to "token")
        // runBlocking waits for the suspending call, so the offer is taken before the book button
        // is clicked.
        runBlocking {
            AppContainer.getInstance().retrofit.create(ProposalsApi::class.java)
                .acceptProposal(mapOf("whos_asking" to who, "city_id" to -1, "proposal_uuid" to offer.proposalUUID))
        }

        runUntil { clickBookRide(map) }
        runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
        // The activity is built from the intent the map started, as the app would have started it.
        val searching = Robolectric.buildActivity(SearchingForDriverActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        // Both conditions are needed: the searching screen closing and the dialog showing.
        runUntil { searching.isFinishing && ShadowDialog.getLatestDialog()?.isShowing == true }

        assertTrue(TripStateMachine.getInstance().state is AcceptProposalAcceptanceRefusedErrorState)
        // The dialog's texts are gathered from its whole view tree because the error may sit in a
        // custom layout rather than in the message field.
        assertTrue(texts(ShadowDialog.getLatestDialog()).toString(), "This offer is no longer available" in texts(ShadowDialog.getLatestDialog()))
        // OK asks for the proposals again and lists them.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The exact class is compared, so an error state that extends ProposalsListState would not
        // end the wait.
        runUntil { TripStateMachine.getInstance().state.javaClass == ProposalsListState::class.java }
    }

    /**
     * Collects the text of every TextView in the dialog, depth-first in child order. Views that
     * are neither text nor groups add nothing.
     */
    private fun texts(dialog: Dialog): List<String> {
        fun walk(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Starts from the window's decor view so that titles, message and buttons are all
        // included.
        return walk(dialog.window!!.decorView)
    }
}
