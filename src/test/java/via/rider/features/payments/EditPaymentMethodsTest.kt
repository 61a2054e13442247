/*
 * Robolectric tests cover the payment-methods screen, opened from the map's payment button. Cards
 * are typed into the card form, and a SEPA mandate into the sheet's compose fields. The tests
 * inspect the requests that reached the backend and the saved account data. Other tests check that
 * refusals show the app's message dialog and keep the screen open, and that a card scan starts
 * once the camera permission is granted. Helpers follow started intents to build the next
 * activity, poll until views or dialogs appear, drain the backend's request queue, and collect
 * buttons by walking the view tree.
 */
package via.rider.features.payments

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.ridewithvia.lou.saintlouis.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import io.card.payment.CardIOActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.account.data_manager.AccountManager
import via.rider.activities.EditCreditCardActivity
import via.rider.activities.EditPaymentMethodsActivityKt
import via.rider.activities.MapActivity
import via.rider.activities.ViaPassActivity
import via.rider.components.ViaDialog
import via.rider.features.payments.view.CardFormView
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeNodes
import via.rider.features.timeslots.texts
import via.rider.frontend.entity.payment.PaymentMethodType
import via.rider.idleUntil
import via.rider.model.NavigationDrawerItem
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.util.ProfileUtils

/**
 * A card typed on the payment-methods screen (the toolbar's payment button) is encrypted with the client key
 * the server hands out and saved; refusals end in the error dialog. A SEPA mandate from the screen's sheet is saved too,
 * and the card scan starts once the rider allows the camera.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class EditPaymentMethodsTest {
    /**
     * The application of the current test, used for strings and permission grants.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The home map from the app's start as [riderId]. */
    private fun start(riderId: Long): MapActivity {
        // Each test has a new Application, but AndroidViewModelFactory keeps the first one it was given.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Only the activity is kept; no controller is stored, so these tests have no teardown.
        return startHomeMap(riderId).get()
    }

    /**
     * The payment view's second child is the button that starts the payment-methods screen; the
     * screen counts as ready once its CREDIT_CARD button appears.
     */
    private fun openScreen(map: MapActivity): Activity {
        (map.findViewById<View>(R.id.profilePaymentView) as ViewGroup).getChildAt(1).performClick()
        val activity = opened(map, EditPaymentMethodsActivityKt::class.java)
        idleUntil { buttons(activity).any { it.text == "CREDIT_CARD" } }
        return activity
    }

    /** The [screen] that [from] started, created. */
    private fun <T : Activity> opened(from: Activity, screen: Class<T>): T {
        // Reassigned on each poll; firstOrNull stays null until the screen's intent has been
        // started, so the poll repeats.
        var opened: Intent? = null
        idleUntil {
            opened = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            opened != null
        }
        return Robolectric.buildActivity(screen, opened!!).setup().get()
    }

    /**
     * Opens the card form, fills the number, expiry 12/39 and security code, then presses the
     * form's save button.
     */
    private fun addCard(activity: Activity, number: String) {
        buttons(activity).first { it.text == "CREDIT_CARD" }.performClick()
        val form = views(activity.window.decorView).filterIsInstance<CardFormView>().single()
        // The form appears after the click, so typing waits until it is visible.
        idleUntil { form.visibility == View.VISIBLE }
        form.cardNumberInput.setText(number)
        form.monthInput.setText("12")
        form.yearInput.setText("39")
        form.securityCodeInput.setText("737")
        buttons(form).single { it.text == app.getString(R.string.card_save) }.performClick()
    }

    @Test
    fun cardIsEncryptedWithTheClientKeyAndSaved() {
        val activity = openScreen(start(31))
        // Drains earlier requests, so the add request found below is the one this card made.
        requests()
        addCard(activity, "4111 1111 1111 1111")
        // The screen finishes once the save succeeds, and reports RESULT_OK.
        idleUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // the server could read the card only with its private key: it saved the last four digits and made it the default
        val saved = ProfileUtils.getPaymentMethodDetails(AccountManager.getInstance().data.value?.riderAccount)!!
        assertEquals("1111", saved.viewableCardDetails?.lastFourDigits)
        // Reading the body consumes it, so it is read once and kept.
        val sent = requests().first { it.path == "/ops/rider/payment_method/add" }.body.readUtf8()
        // Only the prefix of the encrypted number is checked; the rest varies.
        assertTrue(sent, sent.contains("\"encrypted_number\":\"adyenan0_1_1$"))
        // The plain number, with its spaces removed, must not appear anywhere in the body.
        assertFalse(sent, sent.contains("4111111111111111"))
    }

    @Test
    fun refusedCardShowsTheServersErrorAndTheFormStaysOpen() {
        val map = start(32)
        // The first call saves the card; the second screen adds the same number, which the server
        // refuses.
        addCard(openScreen(map), "4111111111111111")
        val activity = openScreen(map)
        addCard(activity, "4111111111111111")
        idleUntil { errorDialog() != null }

        assertEquals("This card is already saved", message(errorDialog()))
        // After the refusal the screen stays open for another try.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun invalidCardIsRefusedOnTheDeviceWithoutAskingTheServer() {
        val activity = openScreen(start(33))
        requests()
        // This number differs from the accepted one only in its last digit.
        addCard(activity, "4111 1111 1111 1112")
        idleUntil { errorDialog() != null }

        assertEquals(app.getString(R.string.error_invalid_credit_card), message(errorDialog()))
        // Because earlier requests were drained, none made after the save press may touch a
        // payment path.
        assertTrue(requests().none { it.path!!.contains("payment") })
    }

    @Test
    fun sepaMandateIsSavedAtTheServer() {
        val activity = openScreen(start(34))
        requests()
        buttons(activity).first { it.text == "SEPA" }.performClick()
        // The SEPA fields are compose nodes, so the text is set through their semantics rather
        // than as views.
        type(activity, R.string.sepa_iban, "DE89370400440532013000")
        type(activity, R.string.sepa_owner, "Ann Rider")
        type(activity, R.string.sepa_email, "ann@example.com")
        // clickText is retried until it finds the save label and reports the click.
        runUntil { clickText(activity, app.getString(R.string.card_save)) }
        idleUntil { activity.isFinishing }

        val saved = ProfileUtils.getPaymentMethodDetails(AccountManager.getInstance().data.value?.riderAccount)!!
        assertEquals(PaymentMethodType.SEPA, saved.paymentMethodType)
        val sent = requests().first { it.path == "/ops/rider/payment_method/add" }.body.readUtf8()
        assertTrue(sent, sent.contains("\"payment_method_type\":\"SEPA\"") && sent.contains("DE89370400440532013000"))
    }

    @Test
    fun scanStartsOnceTheRiderAllowsTheCamera() {
        val map = start(35)
        // Waits for the city info before choosing the drawer item.
        runUntil { map.cityInfo != null }
        map.onNavigationItemSelected(NavigationDrawerItem.VIAPASS, null)
        opened(map, ViaPassActivity::class.java).run {
            findViewById<View>(R.id.rlCardForPurchase).performClick()
            opened(this, EditCreditCardActivity::class.java)
        }.run {
            buttons(this).single { it.text == app.getString(R.string.card_scan) }.performClick()
            // The scan button only requests the camera permission; the test grants it and passes a
            // granted result back to the activity by hand.
            val asked = shadowOf(this).lastRequestedPermission
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // With the permission granted, the next started activity is the card scanner.
            assertEquals(CardIOActivity::class.java.name, shadowOf(this).nextStartedActivity?.component?.className)
        }
    }

    /** Types [text] into the SEPA sheet's field labelled [label]. */
    private fun type(activity: Activity, label: Int, text: String) = runUntil {
        // Picks the first node that carries the label and can take text; `== true` turns a missing
        // node into false, so runUntil retries.
        composeNodes(activity).firstOrNull { app.getString(label) in it.texts() && SemanticsActions.SetText in it.config }
            ?.let { it.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) } == true
    }

    /**
     * Takes requests until the queue gives null, so each call empties it and returns them in
     * order.
     */
    private fun requests() = generateSequence { RiderBackend.takeRequest() }.toList()

    /** The app's message dialog on screen (the progress dialog is a plain one). */
    private fun errorDialog() = ShadowDialog.getShownDialogs().filterIsInstance<ViaDialog>().lastOrNull { it.isShowing }

    private fun message(dialog: android.app.Dialog?): String? =
        (dialog?.findViewById<TextView>(android.R.id.message))?.text?.toString()

    /**
     * An activity is searched from its decor view; any other root is cast to View.
     */
    private fun buttons(root: Any): List<Button> = when (root) {
        is Activity -> views(root.window.decorView)
        else -> views(root as View)
    }.filterIsInstance<Button>()

    /**
     * Lists the view and then each child's subtree in order, depth first, so all descendants are
     * included.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
