package via.rider.components.toolbar

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.app.AlertDialog
import com.fasterxml.jackson.databind.ObjectMapper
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
import org.robolectric.shadows.ShadowDialog
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.EditPaymentMethodsActivityKt
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.idle.SetOriginState

/** The toolbar's wheelchair (WAV) toggle on the home map, confirmed, is saved on the rider's profile; its payment button opens the payment methods. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ToolbarTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        // The safe calls make teardown a no-op for a test that failed before it assigned the
        // controller.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun wavToggleConfirmedIsSavedOnTheProfile() {
        controller = startHomeMap(21)
        val map = controller!!.get()
        val wav = map.findViewById<View>(R.id.wavButton)
        // Because the activity is the owner, the provider returns the same view model instance the
        // activity uses. Its visibility can therefore be polled instead of the view's.
        val toolbar = androidx.lifecycle.ViewModelProvider(map)[via.rider.viewmodel.ToolbarViewModel::class.java]
        runUntil { toolbar.getWavButtonVisibility() == View.VISIBLE }
        // Drained here so that the profile update search below sees requests from after the
        // toggle, not from the map's start-up.
        drainRequests()

        wav.performClick()
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The identity check waits for a new dialog to replace the confirmation. That new dialog
        // is the one read as the saved message below.
        runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java && ShadowDialog.getLatestDialog() !== confirm }

        // Takes recorded requests off the backend queue until the profile update appears. The
        // sequence ends on a null request, and first() then throws instead of returning.
        val update = generateSequence { RiderBackend.takeRequest() }.first { it.path == "/ops/rider/profile/update" }
        val sent = ObjectMapper().readTree(update.body.readUtf8())
        // A missing field yields a missing node whose booleanValue() is false, so an absent flag
        // fails just like a false one.
        assertEquals(true, sent.path("rider_profile").path("is_wav_required").booleanValue())
        val saved = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(saved.findViewById<android.widget.TextView>(android.R.id.message)!!.text.startsWith("Saved the profile of"))
        // The account is read again, so the toggle now offers to turn it off.
        runUntil { wav.contentDescription == map.getString(R.string.talkback_turn_off_wav, "Wheelchair accessible vehicle") }
    }

    @Test
    fun paymentMethodTappedOnTheMapOpensThePaymentMethodsOnce() {
        controller = startHomeMap(21)
        val map = controller!!.get()
        // The tappable payment entry is the second child of the payment container.
        val payment = (map.findViewById<View>(R.id.profilePaymentView) as ViewGroup).getChildAt(1)
        // Each call empties Robolectric's queue of started activities and counts the
        // payment-methods starts. A later call therefore sees only activities started after the
        // previous call.
        val opened = { generateSequence { shadowOf(map).nextStartedActivity }.count { it.component?.className == EditPaymentMethodsActivityKt::class.java.name } }

        // On the home map the state machine asks for the payment methods, once.
        payment.performClick()
        runUntil { opened() == 1 }
        StandInMap.current().dragTo(LatLng(38.6310, -90.2010))
        // The literals 38.6310 and 38.631 are the same double, so exact equality holds once the
        // dragged pickup has been geocoded.
        runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java && (TripStateMachine.getInstance().state.payload as IdleStatePayload).originAddress?.latitude == 38.631 }
        // Zero means that re-entering the pickup state after the drag did not start the payment
        // screen a second time.
        assertEquals(0, opened())
    }
}
