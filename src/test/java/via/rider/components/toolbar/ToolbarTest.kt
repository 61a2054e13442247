package via.rider.components.toolbar

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.app.AlertDialog
import com.fasterxml.jackson.databind.ObjectMapper
import com.ridewithvia.lou.saintlouis.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.EditPaymentMethodsActivityKt
import via.rider.activities.MapActivity
import via.rider.bookRide
import via.rider.frontend.entity.ride.RideStatus
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.repository.CredentialsRepository
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState

/** Job 9: the toolbar's wheelchair (WAV) toggle on the home map, confirmed, is saved on the rider's profile. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ToolbarTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun wavToggleConfirmedIsSavedOnTheProfile() {
        val map = startSignedIn()
        val wav = map.findViewById<View>(R.id.wavButton)
        val toolbar = androidx.lifecycle.ViewModelProvider(map)[via.rider.viewmodel.ToolbarViewModel::class.java]
        runUntil { toolbar.getWavButtonVisibility() == View.VISIBLE }
        drainRequests()

        wav.performClick()
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java && ShadowDialog.getLatestDialog() !== confirm }

        val update = drainRequests().single { it.path == "/ops/rider/profile/update" }
        val sent = ObjectMapper().readTree(update.body.readUtf8())
        assertEquals(true, sent.path("rider_profile").path("is_wav_required").booleanValue())
        val saved = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(saved.findViewById<android.widget.TextView>(android.R.id.message)!!.text.startsWith("Saved the profile of"))
    }

    @Test
    fun paymentMethodTappedWhileWaitingForTheRideOpensThePaymentMethods() {
        val map = startSignedIn()
        bookRide(21, RideStatus.ACCEPTED)
        val payment = (map.findViewById<View>(R.id.profilePaymentView) as ViewGroup).getChildAt(1)

        // The phone is online.
        val connectivity = map.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)

        payment.performClick()
        val opened = shadowOf(map).nextStartedActivity
        assertEquals(EditPaymentMethodsActivityKt::class.java.name, opened.component!!.className)
    }

    private fun startSignedIn(): MapActivity {
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        CredentialsRepository(app).saveCredentials(WhoAmI(21, "token"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        controller = Robolectric.buildActivity(MapActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java }
        return controller!!.get()
    }

    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out in ${TripStateMachine.getInstance().state.javaClass.simpleName}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun drainRequests() = generateSequence { RiderBackend.takeRequest() }.toList()
}
