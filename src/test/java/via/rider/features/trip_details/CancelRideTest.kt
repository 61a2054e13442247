package via.rider.features.trip_details

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.fasterxml.jackson.databind.ObjectMapper
import com.ridewithvia.lou.saintlouis.R
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.bookRide
import via.rider.features.common.drawer.di.DrawerEntryPoint
import via.rider.features.timeslots.clickText
import via.rider.features.timeslots.composeNodes
import via.rider.features.timeslots.composeTexts
import via.rider.features.timeslots.texts
import via.rider.features.trip_details.ui.TripDetailsDrawerScreen
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.managers.HeartBeatManagerKT
import via.rider.runUntil
import via.rider.startAtProposals

/**
 * The rider cancels the ride waiting for the van from the drawer, with a reason from the server, after
 * the confirmation showed the server's fee.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class CancelRideTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun theRiderCancelsFromTheDrawerWithAReason() {
        controller = startAtProposals(152)
        val map = controller!!.get()
        bookRide(controller!!, RideStatus.SEARCHING_FOR_DRIVER)
        runUntil(20_000) { map.getString(R.string.plate_number) in composeTexts(map) }
        val rideId = HeartBeatManagerKT.getInstance().lastHeartBeat()!!.currentRideDetails!!.rideId

        // The waiting card's options button (an icon without text) opens the ride options; the rider cancels.
        composeNodes(map).last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.texts().isEmpty() }
            .config[SemanticsActions.OnClick].action!!.invoke()
        runUntil { clickText(map, map.getString(R.string.cancel_ride)) }
        // The server's reasons for a live ride are listed; the rider picks one and confirms.
        runUntil { ((ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count ?: 0) > 1 }
        val reasons = ShadowDialog.getLatestDialog() as AlertDialog
        val reason = reasons.listView.adapter.getItem(1)
        reasons.listView.performItemClick(null, 1, 1)
        runUntil { ShadowDialog.getLatestDialog() !== reasons }
        // A driver is on the way: the server charges its $5.00 cap, and the confirmation says so.
        val confirmation = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("$5.00", confirmation.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        var cancel: RecordedRequest? = null
        runUntil {
            cancel = generateSequence { RiderBackend.takeRequest() }.firstOrNull { it.path == "/ops/rider/ride/cancel" }
            cancel != null
        }
        val body = ObjectMapper().readTree(cancel!!.body.readUtf8())
        assertEquals(rideId, body.path("ride_id").asLong())
        assertEquals(reason, body.path("cancellation_reason").asText())
        // The next heartbeat has no ride, and the trip details close.
        assertNull(heartBeat().currentRideDetails)
        runUntil { DrawerEntryPoint.drawerOf(map).currentScreen().value !is TripDetailsDrawerScreen }
    }
}
