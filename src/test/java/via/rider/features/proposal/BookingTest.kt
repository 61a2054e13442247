/*
 * Books a listed proposal end to end and checks what reached the backend. The map activity starts
 * at the proposal list. A listener on the trip state machine records each payment nonce response,
 * and the book click leads to a started SearchingForDriverActivity. Robolectric only records
 * started activities, so the test builds that one itself from the map's intent. It then reads the
 * backend's recorded requests, keeps the payment and proposal ones, and checks that the accept
 * request's JSON body carries the nonce the event delivered.
 */
package via.rider.features.proposal

import android.app.Activity
import com.fasterxml.jackson.databind.ObjectMapper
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
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.drainRequests
import via.rider.features.timeslots.clickBookRide
import via.rider.features.timeslots.composeTexts
import via.rider.frontend.entity.payment.PaymentNonce
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.events.proposal.PaymentNonceResponseEvent
import via.rider.statemachine.states.proposal.RequestingAcceptProposalState

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class BookingTest {
    /**
     * Kept so that close() can pause, stop and destroy the activity after the test. It is still
     * null if starting failed, which the safe calls there allow.
     */
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Booking pays with a nonce, opens the searching-for-driver screen, which sends the booking with that nonce and
     * closes on success.
     */
    @Test
    fun bookingPaysThenSearchesForADriverUntilTheRideIsAccepted() {
        controller = startAtProposals(riderId = 13)
        val map = controller!!.get()
        drainRequests()
        val nonces = mutableListOf<PaymentNonce?>()
        // The nonce is only known at run time, so it is taken from the dispatched event. The final
        // assertion uses single(), so it fails unless exactly one nonce response was seen.
        TripStateMachine.getInstance().subscribeToEventDispatched { if (it is PaymentNonceResponseEvent) nonces += it.payload }

        // The click helper is itself the condition, so the click is retried until the helper
        // returns true.
        runUntil { clickBookRide(map) }
        runUntil { shadowOf(map).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
        assertTrue(TripStateMachine.getInstance().state is RequestingAcceptProposalState<*>)
        val searching = Robolectric.buildActivity(SearchingForDriverActivity::class.java, shadowOf(map).nextStartedActivity).setup().get()
        // The texts are passed as the failure message, so a failing run shows what the screen
        // held.
        assertTrue(composeTexts(searching).toString(), "1 passenger" in composeTexts(searching))
        runUntil { searching.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(searching).resultCode)
        // takeRequest is called until it returns null, which reads the whole recorded queue. The
        // prefix /ops/rider/p keeps both payment and proposal paths. The expected list fixes their
        // order: nonce creation, then accept.
        val requests = generateSequence { RiderBackend.takeRequest() }.filter { it.path!!.startsWith("/ops/rider/p") }.toList()
        assertEquals(listOf("/ops/rider/payment/nonce/create", "/ops/rider/proposal/accept"), requests.map { it.path })
        // The booking carries the nonce the card payment just got from the server.
        val accept = ObjectMapper().readTree(requests.last().body.readUtf8())
        // path() returns a missing node rather than null, so an absent field fails this comparison
        // instead of throwing.
        assertEquals(nonces.single()!!.nonce, accept.path("payment_nonce").path("nonce").asText())
    }
}
