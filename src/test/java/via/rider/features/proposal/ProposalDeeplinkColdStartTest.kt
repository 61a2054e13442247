/*
 * Starts the app cold, from its launcher activity, with saved credentials. The launcher is built,
 * and once it finishes, the map activity is built from the intent it started, with a proposal
 * deeplink that gives only an address added. The test waits until the state machine lists
 * proposals. It then checks the recorded requests for a geocode by address and a proposal fetch,
 * and reads both ends of the trip from the state payload.
 */
package via.rider.features.proposal

import android.app.Activity
import android.content.Intent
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
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.model.ProposalDeeplink
import via.rider.repository.CredentialsRepository
import via.rider.runUntil
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalsListState

/**
 * From a cold start: the app is opened by a link naming the drop-off by its address only. Once the map is
 * ready the drop-off is geocoded, the pickup is the phone's location (here the city's default, no location
 * permission) and proposals are listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ProposalDeeplinkColdStartTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun anAddressOnlyLinkOpeningTheAppListsProposals() {
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // Rider 26's credentials are saved before any activity is built, so the launcher starts
        // with them in place.
        CredentialsRepository(app).saveCredentials(WhoAmI(26, "token"))
        // The launcher class comes from the package's launch intent. Class.forName returns an
        // untyped class, hence the unchecked cast.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        // Only the address and the vendor are filled in; every coordinate argument is null. The
        // asserts below expect the drop-off to be geocoded from the address.
        val link = ProposalDeeplink(null, null, null, null, null, "Olive St, St. Louis", "partner", null, null)
        // The intent the launcher started is reused, so the map activity opens as it would after
        // the launcher, with the link added as an extra.
        val intent = shadowOf(splash).nextStartedActivity.putExtra("proposal_deeplink_extra", link)
        controller = Robolectric.buildActivity(MapActivity::class.java, intent).setup()
        val machine = TripStateMachine.getInstance()
        runUntil(20_000) { machine.state is ProposalsListState<*> }

        val requests = drainRequests()
        // startsWith is used because the geocode request carries more query parameters after the
        // address.
        assertTrue(requests.any { it.startsWith("/maps/api/geocode/json?address=Olive") })
        assertTrue(requests.contains("/ops/rider/proposal/get"))
        val payload = machine.state.payload as ProposalStatePayload
        // The tolerance of 1e-9 makes these effectively exact comparisons against fixed
        // coordinates.
        assertEquals(38.6270, payload.originLatLng.lat, 1e-9)
        assertEquals(-90.1994, payload.originLatLng.lng, 1e-9)
        assertTrue(payload.originAddress.proposalAddress!!.endsWith("St. Louis"))
        assertEquals("Olive St, St. Louis", payload.destinationAddress.proposalAddress)
        // The link gave no drop-off coordinates, so a valid point here can only come from the
        // geocoding.
        assertTrue(payload.destinationLatLng.isValid())
    }
}
