/*
 * Delivers a partner's drop-off-only deeplink to a map activity that is already running. Location
 * permission is granted and a GPS fix is simulated before the link arrives. The intent goes in
 * through newIntent after the opening suggestions have arrived. The test waits for the proposals
 * list and checks reverse-geocode requests for both coordinates and a proposal fetch. It then
 * reads the payload's ends and vendor, and the number of proposals in the view model's sections.
 */
package via.rider.features.proposal

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.ViewModelProvider
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.awaitOpeningSuggestions
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.features.proposal.model.Proposal
import via.rider.model.ProposalDeeplink
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.viewmodel.ProposalViewModel

/**
 * A partner's link naming only the drop-off opens the running home map; the pickup is the rider's current
 * location, both ends are looked up at the server and proposals between them are listed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ProposalDeeplinkTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun aDropoffOnlyLinkRequestsProposalsFromTheCurrentLocation() {
        controller = startHomeMap(riderId = 25)
        val app = RuntimeEnvironment.getApplication()
        // Permission is granted before the fix is simulated, so the app may read it when the link
        // asks for the current location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.6300
            longitude = -90.2000
            // The fix is stamped with the current time rather than left at zero.
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        val machine = TripStateMachine.getInstance()
        // The rider has had the map open a moment: the suggestions fetched on opening have arrived.
        awaitOpeningSuggestions()
        // Requests from opening the map are taken and ignored, so the later list holds only what
        // the link caused.
        drainRequests()

        val link = ProposalDeeplink(null, null, null, 38.6365, -90.2339, null, "partner", 1250, 7)
        // newIntent hands the link to the existing activity instead of starting a new one, unlike
        // the cold-start test.
        controller!!.newIntent(Intent(app, MapActivity::class.java).putExtra("proposal_deeplink_extra", link))
        runUntil(20_000) { machine.state is ProposalsListState<*> }

        // The paths are URL-decoded so the expected strings can use plain commas between latitude
        // and longitude.
        val requests = drainRequests().map { URLDecoder.decode(it, "UTF-8") }
        // The fix of 38.6300 and -90.2000 prints as 38.63 and -90.2, since a Double drops trailing
        // zeros. Hence the prefix latlng=38.63,-90.2 followed by the next parameter.
        assertTrue(requests.any { it.startsWith("/maps/api/geocode/json?latlng=38.63,-90.2&") })
        // This is the drop-off from the link's coordinates, printed as given, 38.6365 and
        // -90.2339.
        assertTrue(requests.any { it.startsWith("/maps/api/geocode/json?latlng=38.6365,-90.2339&") })
        assertTrue(requests.contains("/ops/rider/proposal/get"))
        val payload = machine.state.payload as ProposalStatePayload
        assertEquals(38.6300, payload.originLatLng.lat, 1e-9)
        // The origin address keeps the fix's own latitude, not a coordinate returned by the
        // reverse geocode.
        assertEquals(38.6300, payload.originAddress.latitude, 1e-9)
        assertTrue(payload.originAddress.proposalAddress!!.endsWith("St. Louis"))
        assertEquals(-90.2339, payload.destinationLatLng.lng, 1e-9)
        assertTrue(payload.destinationAddress.proposalAddress!!.endsWith("St. Louis"))
        // The vendor given in the link is carried through into the proposal payload.
        assertEquals("partner", payload.proposalDeeplink.vendor)
        val sections = ViewModelProvider(controller!!.get())[ProposalViewModel::class.java].getSections().value
        // Counts Proposal items across all sections, so section headers and other items are
        // ignored.
        assertEquals(2, sections.values.flatten().filterIsInstance<Proposal>().size)
    }
}
