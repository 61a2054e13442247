/*
 * One Robolectric test starts the home map as rider 161 and waits for the opening suggestions. It
 * then presses back and waits until the trip state machine is in its exit-dialog state and a
 * dialog is showing. It checks the alert's message, clicks the negative button, waits for the
 * machine to be back in exactly SetOriginState, and checks that the activity is not finishing.
 */
package via.rider.features.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.rider.awaitOpeningSuggestions
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.IdleExitAppDialogState
import via.rider.statemachine.states.idle.SetOriginState

/** Back on the home map asks whether to exit; "no" keeps the rider on the map. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ExitDialogTest {
    /**
     * Null until the test starts the map; the teardown's safe calls cover that case.
     */
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * onBackPressed is deprecated; the suppression allows calling it directly.
     */
    @Suppress("DEPRECATION")
    @Test
    fun backAsksToExitAndNoStaysOnTheMap() {
        controller = startHomeMap(161)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        // Waits for the opening suggestions before pressing back, so the press reaches the settled
        // home screen.
        awaitOpeningSuggestions()

        map.onBackPressed()
        // The state changes before the dialog is on screen, so both are awaited before the dialog
        // is read.
        runUntil { machine.state is IdleExitAppDialogState && ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to exit?", dialog.findViewById<TextView>(android.R.id.message).text.toString())

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Compares the exact class, so any subclass state does not count as being back on the map.
        runUntil { machine.state.javaClass == SetOriginState::class.java }
        assertFalse(map.isFinishing)
    }
}
