/*
 * Checks that expiry reaches only the microtransit section when the list also holds a third-party
 * section that has no timer. The test reads the ProposalViewModel's timer, sections and selection
 * flags. It advances the main looper by the timer's full length and compares the sections, keyed
 * by type, before and after. Afterwards the selection should be cleared, no expired proposal
 * reported, and the state machine still in the proposals list.
 */
package via.rider.features.proposal

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.features.proposal.model.NoLongerAvailableItem
import via.rider.features.proposal.model.SectionType
import via.rider.runUntil
import via.rider.startAtProposals
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.viewmodel.ProposalViewModel

/**
 * Expiry: a long ride is offered by the partner's taxi too, whose offer does not expire. When the others
 * expire only their section becomes "no longer available"; the list stays open with the partner's offer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class PartlyExpiringProposalsTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun onlyTheExpiringSectionsAreNoLongerAvailable() {
        // to Forest Park, 7 km
        controller = startAtProposals(riderId = 112, dropoff = LatLng(38.6368, -90.2855))
        // The view model is obtained from the activity's store, so this is the same instance the
        // screen uses.
        val proposals = ViewModelProvider(controller!!.get())[ProposalViewModel::class.java]
        runUntil { proposals.getTimerState().value.isActive }
        // Keys are replaced by their type so the maps compare by type alone. mapKeys keeps
        // insertion order, so the list on the next line checks the section order too.
        val listed = proposals.getSections().value.mapKeys { it.key.type }
        assertEquals(listOf(SectionType.MicroTransit, SectionType.ThirdParty), listed.keys.toList())
        assertTrue(proposals.getProposalSelected().value)

        // The clock is moved by the whole countdown at once, for example 60 seconds for a
        // totalSeconds of 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(proposals.getTimerState().value.totalSeconds.toLong()))
        // The loop waits for any change, not for a particular result, so the assertions below see
        // the list as it is after expiry.
        runUntil { proposals.getSections().value.mapKeys { it.key.type } != listed }

        val sections = proposals.getSections().value.mapKeys { it.key.type }
        assertTrue(sections.getValue(SectionType.MicroTransit).single() is NoLongerAvailableItem)
        // The partner's section must be equal item for item to what was listed before expiry.
        assertEquals(listed[SectionType.ThirdParty], sections[SectionType.ThirdParty])
        // the selected shared ride expired with its section
        assertFalse(proposals.getProposalSelected().value)
        // No expired proposal is reported here, whereas ProposalsExpiryTest expects one when every
        // section expires.
        assertNull(proposals.getExpiredProposal().value)
        assertTrue(TripStateMachine.getInstance().state is ProposalsListState<*>)
    }
}
