package via.rider.features.timeslots

import android.content.DialogInterface
import android.os.Looper
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.nextrides.MyNextJourneysActivity
import via.rider.activities.nextrides.NextRidesLegsView
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.drainRequests
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.extra_passengers.ui.PassengersDrawerScreen
import via.rider.features.proposal.ui.ProposalDrawerScreen
import via.rider.features.preschedule_confirmation.ui.PrescheduleConfirmationDrawerScreen
import via.rider.interfaces.CorePayloadHolder
import via.rider.model.NavigationDrawerItem
import via.rider.repository.repository.RepositoriesContainer
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.PrescheduleStatePayload
import via.rider.statemachine.states.idle.IdleState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleConfirmationState
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState

/**
 * A slot picked on the schedule button's picker is validated by the server, its proposals listed, the
 * first booked through the payment nonce and the confirmation drawer shown, whose Book the return ride sets the way
 * back; the side menu's Scheduled rides then lists it with its legs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ScheduledRideTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun aScheduledRideIsValidatedBookedAndConfirmed() {
        controller = startAtProposals(riderId = 12)
        val map = controller!!.get()
        // Nothing booked yet: the side menu's Scheduled rides keeps its empty text.
        val before = openScheduledRides(map)
        runUntil { clickDescribed(map, map.getString(R.string.talkback_time_and_date_chip, "")) }
        val timeslots = RepositoriesContainer.getInstance().preschedulingTimeslotsRepository.responseMap
        runUntil { "pickup" in timeslots && clickText(map, "pickup") }
        val slot = timeslots.getValue("pickup").timeslots!!.first()
        runUntil { clickText(map, slot.label!!) }
        drainRequests()
        runUntil { clickText(map, map.getString(android.R.string.ok)) }

        val machine = TripStateMachine.getInstance()
        // The passengers step comes first: one passenger of the first type, then done.
        val router = DrawerEntryPoint.drawerOf(map)
        runUntil { router.currentScreen.value is PassengersDrawerScreen }
        runUntil { composeNodes(map); map.findViewById<android.view.View>(R.id.btnAddPassenger)?.isEnabled == true }
        map.findViewById<android.view.View>(R.id.btnAddPassenger).performClick()
        runUntil { doneButton(map)?.isEnabled == true }
        doneButton(map)!!.performClick()
        // Done asks for the proposals for the passengers again; the rider picks the time once more.
        runUntil { router.currentScreen.value is ProposalDrawerScreen }
        runUntil { clickDescribed(map, map.getString(R.string.talkback_time_and_date_chip, "")) }
        runUntil { clickText(map, slot.label!!) }
        runUntil { clickText(map, map.getString(android.R.string.ok)) }
        // The booking notes step, then the validation.
        runUntil { clickText(map, map.getString(R.string.next)) }
        runUntil { machine.state is PrescheduleProposalsListState<*> && router.currentScreen.value is ProposalDrawerScreen }
        assertEquals(listOf("/ops/rider/proposal/prescheduled/recurring/validate"), drainRequests().filter { it.contains("/recurring/") })
        val listed = (machine.state.payload as PrescheduleStatePayload).selectedProposalContainer.proposal
        assertEquals(slot.startTs, listed.rideInfo!!.pickupStartTs)
        // The on-demand list's expiry dialog, if still up, is declined; the pre-scheduled proposals then expire and
        // OK on their dialog validates the ride again.
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(listed.timeToExpiry!!.toLong()))
        runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val sent = mutableListOf<String>()
        runUntil { sent += drainRequests(); machine.state is PrescheduleProposalsListState<*> && "/ops/rider/proposal/prescheduled/recurring/validate" in sent }

        runUntil { clickBookRide(map) }
        runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
        val searching = Robolectric.buildActivity(SearchingForDriverActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        runUntil { router.currentScreen.value is PrescheduleConfirmationDrawerScreen }

        val booking = generateSequence { RiderBackend.takeRequest() }.filter { it.path!!.endsWith("/nonce/create") || it.path!!.contains("/recurring/") }.toList()
        assertEquals(listOf("/ops/rider/payment/nonce/create", "/ops/rider/proposal/prescheduled/recurring/book"), booking.map { it.path })
        // The booking carries the nonce that the card payment got.
        assertTrue(ObjectMapper().readTree(booking.last().body.readUtf8()).path("payment_nonce").path("nonce").asText().startsWith("nonce-"))
        assertTrue(machine.state is PrescheduleConfirmationState<*>)
        runUntil { "Ride booked" in composeTexts(map) }
        searching.finish()

        // Book the return ride: back on the address selection with the ride's drop-off as the pickup and its pickup as the drop-off.
        val booked = (machine.state.payload as PrescheduleStatePayload).corePayload
        val (pickup, dropOff) = booked.originAddress to booked.destinationAddress
        runUntil { clickText(map, "Book the return ride") }
        runUntil { machine.state is IdleState<*> }
        val back = (machine.state.payload as CorePayloadHolder).corePayload
        assertEquals(listOf(dropOff, pickup), listOf(back.originAddress, back.destinationAddress))
        assertTrue(pickup != dropOff && ShadowLog.getLogsForTag("StateMachine").none { "ClickBookReturnEvent" in it.msg })

        // Now the side menu's Scheduled rides lists the ride: its pickup time, its status and its leg row.
        val after = openScheduledRides(map)
        runUntil { views(after.window.decorView).any { it is NextRidesLegsView } }
        val time = DateUtils.formatDateTime(after, slot.startTs * 1000, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        assertTrue(texts(after).containsAll(listOf(time, "Reserved")))
        assertEquals(1, views(after.window.decorView).filterIsInstance<NextRidesLegsView>().single().childCount)
        assertTrue(views(before.window.decorView).none { it is NextRidesLegsView })
        assertTrue(before.getString(R.string.screen_next_journeys_empty) in texts(before))
    }
}

/** Opens the side menu's Scheduled rides, until the screen has asked the server for the rider's rides. */
private fun openScheduledRides(map: MapActivity): MyNextJourneysActivity {
    map.onNavigationItemSelected(NavigationDrawerItem.SCHEDULED_RIDES, null)
    val intent = generateSequence { shadowOf(map).nextStartedActivity }.first { it.component?.className == MyNextJourneysActivity::class.java.name }
    val screen = Robolectric.buildActivity(MyNextJourneysActivity::class.java, intent).setup().get()
    runUntil { "/ops/rider/ride/prescheduled/recurring/get" in drainRequests() }
    return screen
}

private fun views(view: android.view.View): List<android.view.View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

private fun texts(activity: android.app.Activity): List<String> =
    views(activity.window.decorView).filterIsInstance<android.widget.TextView>().map { it.text.toString() }

private fun doneButton(activity: android.app.Activity): android.widget.Button? {
    fun find(view: android.view.View): android.widget.Button? = when {
        view is android.widget.Button && view.text == activity.getString(R.string.done) -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    composeNodes(activity)
    return find(activity.window.decorView)
}
