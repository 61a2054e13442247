/*
 * Drives the pass screen end to end under Robolectric: each test reaches it through the home map's
 * side menu, taps views found by walking the window's view tree, and checks the visible texts, the
 * dialogs shown and the requests RiderBackend recorded. The helpers share one pattern. texts,
 * clickText and buyButton flatten the tree with views, and shownDialog waits for a dialog of a
 * given type to show before the test reads its message or presses a button. Views and dialogs
 * appear asynchronously, so every step after a click waits with idleUntil or runUntil before it
 * asserts.
 */
package via.rider.activities

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.fasterxml.jackson.databind.ObjectMapper
import com.ridewithvia.lou.saintlouis.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.components.ViaDialog
import via.rider.dialog.NewMessageDialog
import via.rider.features.payments.providers.PaymentProvider
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.purchase.PaymentAction
import via.rider.frontend.request.PurchaseRequest
import via.rider.frontend.response.MakePurchaseResponse
import via.rider.idleUntil
import via.rider.model.NavigationDrawerItem
import via.rider.model.payments.PaymentRequest
import via.rider.runUntil
import via.rider.startHomeMap

/**
 * The side menu's pass screen lists the passes the server offers, opens their terms, shows one in full, buys it
 * through the payment flow (a nonce for the rider's card, then the purchase), hands the balance back to the caller and
 * turns the bought pass's auto-renew off; a purchase the server refuses ends in the server's error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ViaPassTest {
    /**
     * Resolves the string resources the screen shows, so assertions follow the resource text
     * rather than copies of it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** From the app's start as [riderId], once it has loaded the rider's city: the side menu's pass screen. */
    private fun openPassScreen(riderId: Long): ViaPassActivity {
        val map = startHomeMap(riderId).get()
        runUntil { map.cityInfo != null }
        map.onNavigationItemSelected(NavigationDrawerItem.VIAPASS, null)
        // Runs the main looper so that the start intent queued by the menu selection is recorded
        // on the map's shadow.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes one intent per call and returns null when none is left,
        // which ends the sequence. Intents before the pass screen's are discarded, and first
        // throws if the pass screen was never started.
        val started = generateSequence { shadowOf(map).nextStartedActivity }
            .first { it.component?.className == ViaPassActivity::class.java.name }
        // Robolectric records started activities but does not launch them, so the screen is built
        // from the captured intent, which keeps its extras.
        val activity = Robolectric.buildActivity(ViaPassActivity::class.java, started).setup().get()
        // The monthly pass's row shows only once the server's pass list has been bound, so callers
        // can assert on the list right away.
        idleUntil { texts(activity).contains("30 days of unlimited rides for $89.00") }
        return activity
    }

    @Test
    fun passesAreListedBoughtAndRenewedWithTheirTerms() {
        val activity = openPassScreen(41)
        assertTrue(texts(activity).contains("7 days of unlimited rides for $25.00"))
        activity.findViewById<View>(R.id.btnTermsOfService).performClick()
        assertTermsOpened(activity, "passes/terms", app.getString(R.string.viapass_terms_of_service))

        // Tapping a row opens that pass in full, and its summary line "7 days, $25.00" marks the
        // detail view as shown.
        clickText(activity, "7 days of unlimited rides for $25.00")
        idleUntil { texts(activity).contains("7 days, $25.00") }
        clickText(activity, app.getString(R.string.viapass_terms))
        assertTermsOpened(activity, "passes/terms/weekly", "Weekly pass")
        buyButton(activity).performClick()

        // shownDialog returns the most recent showing ViaDialog, here the purchase confirmation.
        val confirmation = shownDialog<ViaDialog>()
        assertEquals("Buy the weekly pass for $25.00?", message(confirmation))
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The thanks dialog is a NewMessageDialog, a different type, so it cannot be confused with
        // the confirmation still in the shown list.
        val thanks = shownDialog<NewMessageDialog>()
        assertEquals("Your weekly pass is active\nPaid $25.00; valid 7 days", message(thanks))
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the dismissal to be handled before reading the activity's result.
        idleUntil { !thanks.isShowing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The balance comes back as a formatted string under this extra key, and after the
        // purchase it is "$0.00".
        assertEquals("$0.00", shadowOf(activity).resultIntent.getStringExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE"))
        assertTrue(texts(activity).contains("Weekly pass"))

        // bought with auto-renew on; the rider turns it off
        val autoRenew = views(activity.window.decorView).filterIsInstance<SwitchCompat>().single { it.isShown }
        assertTrue(autoRenew.isChecked)
        autoRenew.performClick()
        val renewal = shownDialog<ViaDialog>()
        assertEquals("Your pass ends at the end of its term", message(renewal))
        // Drains every recorded request in arrival order and keeps the last auto-renew call, so
        // earlier ones do not count. last throws if there was none.
        val sent = generateSequence { RiderBackend.takeRequest() }.last { it.path == "/ops/rider/subscription/auto_renew/set" }
        // asBoolean(true) yields true when the field is missing or not a boolean, so this passes
        // only if the body carries auto_renew as false.
        assertFalse(ObjectMapper().readTree(sent.body.readUtf8()).path("auto_renew").asBoolean(true))
        assertFalse(autoRenew.isChecked)
    }

    /** A pass bought on the rider's other phone meanwhile: the server refuses this one, the screen shows why and may buy again. */
    @Test
    fun aRefusedPurchaseShowsTheServersError() {
        val activity = openPassScreen(44)
        clickText(activity, "30 days of unlimited rides for $89.00")
        idleUntil { texts(activity).contains("30 days, $89.00") }

        // meanwhile, on the other phone: the weekly pass, paid with the same card
        val nonce = runBlocking { PaymentProvider(app).createNonce(activity, PaymentRequest(2_500, "USD", false, true), PaymentAction.PURCHASE_CREDIT, "11", emptyMap()) }
        var elsewhere: MakePurchaseResponse? = null
        // Sends the purchase directly, bypassing the screen. The callback fills elsewhere, and the
        // wait below ends once the server has answered.
        PurchaseRequest(WhoAmI(44, "token"), activity.cityId, 11, false, null, nonce, { elsewhere = it }, null).send()
        idleUntil { elsewhere != null }

        buyButton(activity).performClick()
        val confirmation = shownDialog<ViaDialog>()
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The error dialog is also a ViaDialog, so waiting for the confirmation to close keeps
        // shownDialog from returning the confirmation itself.
        idleUntil { !confirmation.isShowing }

        val error = shownDialog<ViaDialog>()
        assertEquals("You already have an active pass", message(error))
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !error.isShowing }
        // Buying again opens a new confirmation for the monthly pass, which shows the screen kept
        // its selection after the error.
        buyButton(activity).performClick()
        assertEquals("Buy the monthly pass for $89.00?", message(shownDialog<ViaDialog>()))
    }

    /** The terms web page opened from the pass screen: the backend stand-in's [path], under [title]. */
    private fun assertTermsOpened(activity: Activity, path: String, title: String) {
        // Takes the next recorded start intent, which must be the terms page opened by the
        // preceding click.
        val started = shadowOf(activity).nextStartedActivity
        val terms = Robolectric.buildActivity(LegalAgreementsWebViewActivity::class.java, started).setup().get()
        assertEquals(title, terms.title)
        // The web view must be the first child of the content frame. Its last loaded URL must be
        // the base string RiderBackend.start() returns, followed by path.
        assertEquals(RiderBackend.start() + path, shadowOf(terms.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    /**
     * single fails if the buy button is missing or appears twice among the views.
     */
    private fun buyButton(activity: Activity): Button =
        views(activity.window.decorView).filterIsInstance<Button>().single { it.text == app.getString(R.string.viapass_buy) }

    private inline fun <reified T : Dialog> shownDialog(): T {
        // Waits until any showing dialog is of type T. The line below then takes the last showing
        // one, which is the most recently shown.
        idleUntil { ShadowDialog.getShownDialogs().any { it is T && it.isShowing } }
        return ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }
    }

    /**
     * Null when the dialog has no view with the android.R.id.message id.
     */
    private fun message(dialog: Dialog): String? = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun clickText(activity: Activity, text: String) =
        views(activity.window.decorView).filterIsInstance<TextView>().single { it.text == text && it.isShown }.performClick()

    /**
     * Button extends TextView, so button labels are included along with plain texts, in tree
     * order.
     */
    private fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Depth-first and pre-order, root included: a parent always comes before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
