package via.rider.features.feedback

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.drainRequests
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.timeslots.clickBookRide
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeTexts
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.interfaces.CorePayloadHolder
import via.rider.managers.HeartBeatManagerKT
import via.rider.model.NavigationDrawerItem
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.proposal.ProposalsListState

/**
 * After a ride booked from the home map, the trip details' End ride and the side menu's Feedback
 * open the rating of the finished ride, which outlives the heartbeats without the ride until it is sent with
 * its comment and tip; then the map is back to the pickup for a new ride.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class RideFeedbackTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun theRiderRatesAndTipsTheFinishedRideThenAsksForANewOne() {
        controller = startAtProposals(riderId = 171)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        // Booked: the searching screen opens over the map and closes once the ride is accepted.
        runUntil { clickBookRide(map) }
        runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
        controller!!.pause()
        val searching = Robolectric.buildActivity(SearchingForDriverActivity::class.java, shadowOf(map).nextStartedActivity).setup()
        runUntil { searching.get().isFinishing }
        searching.pause().stop().destroy()
        controller!!.resume()

        // On board; the app's own polling brings the ride's end, with End ride, and then heartbeats without the ride.
        while (heartBeat().currentRideDetails?.rideStatus != RideStatus.BOARDED) Unit
        val rideId = HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails!!.rideId!!
        val endRide = map.getString(R.string.end_ride)
        runUntil(40_000) { endRide in composeTexts(map) }
        runUntil(30_000) { HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails == null }

        // The rating still waits: the side menu's Feedback looks it up at once, not after a heartbeat.
        runUntil { ratingDialog()?.cancel(); ratingDialog() == null }
        drainRequests()
        map.onNavigationItemSelected(NavigationDrawerItem.FEEDBACK, null)
        val lookups = mutableListOf<String>()
        runUntil {
            lookups += drainRequests().filter { it == "/ops/rider/heartbeat" || it == POST_RIDE_DATA }
            ratingDialog() != null && POST_RIDE_DATA in lookups
        }
        assertEquals(POST_RIDE_DATA, lookups.first())
        ratingDialog()!!.cancel()

        // End ride, still offered, opens it too; the rider rates 4 with a comment and tips $2.10.
        runUntil { clickText(map, endRide) }
        runUntil { ratingDialog() != null }
        val dialog = ratingDialog()!!
        views(dialog.window!!.decorView).filterIsInstance<RatingBar>().single().rating = 4f
        val (comment, tip) = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        comment.setText("Smooth ride")
        tip.setText("2.10")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val body = sent("/ops/rider/ride/feedback/add")
        assertEquals(rideId, body.path("ride_id").asLong())
        assertEquals(4, body.path("rating").asInt())
        assertEquals("Smooth ride", body.path("comment").asText())
        assertEquals(210, body.path("custom_tip_amount").asInt())
        // Then the tip is paid with a nonce issued for it; the server tips the rider's last ride, this one.
        assertEquals(210, sent("/ops/rider/payment/nonce/create").path("amount_in_cents").asInt())
        val tipped = sent("/ops/rider/ride/tip/add")
        assertEquals(210, tipped.path("custom_tip_amount").asInt())
        assertEquals(171, tipped.path("whos_asking").path("id").asInt())
        assertTrue(tipped.path("payment_nonce").path("nonce").asText().isNotEmpty())

        // Rated: the trip details close and the map is back to the pickup; a new ride can be asked for.
        runUntil(20_000) { machine.state is SetOriginState<*> && DrawerEntryPoint.drawerOf(map).currentScreen().value !is TripDetailsDrawerScreen }
        assertNull("the tip was refused", ShadowToast.getTextOfLatestToast())
        StandInMap.current().dragTo(LatLng(38.6310, -90.2010))
        runUntil {
            machine.state.javaClass == SetOriginState::class.java &&
                (machine.state.payload as CorePayloadHolder).corePayload.originAddress?.latitude == 38.631
        }
        drainRequests()
        map.findViewById<View>(R.id.btnSetPickup).performClick()
        runUntil(20_000) { machine.state is ProposalsListState<*> }
        assertTrue("/ops/rider/proposal/get" in drainRequests())
    }

    private companion object {
        const val POST_RIDE_DATA = "/ops/rider/ride/post_ride_data/get"
    }

    private fun sent(path: String): JsonNode {
        var sent: RecordedRequest? = null
        runUntil { sent = sent ?: generateSequence { RiderBackend.takeRequest() }.firstOrNull { it.path == path }; sent != null }
        return ObjectMapper().readTree(sent!!.body.readUtf8())
    }

    private fun ratingDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing && views(it.window!!.decorView).any { v -> v is RatingBar } }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
