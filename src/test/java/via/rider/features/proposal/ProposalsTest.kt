package via.rider.features.proposal

import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.drainRequests
import via.rider.features.proposal.model.Proposal
import via.rider.frontend.entity.ride.RideSupplier
import via.rider.interfaces.CorePayloadHolder
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.ProposalStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.viewmodel.ProposalViewModel

/** Job 11: with pickup and drop-off set, the app asks the server for proposals and shows them, the first selected. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ProposalsTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun proposalsForTheTripAreListedWithTheFirstSelected() {
        controller = startHomeMap(riderId = 11)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        StandInMap.current().dragTo(LatLng(38.6300, -90.2000))
        runUntil { core()?.originAddress?.latitude == 38.63 && machine.state.javaClass == SetOriginState::class.java }
        map.findViewById<View>(R.id.readOnlyDestinationAddress).performClick()
        map.findViewById<View>(R.id.llSetOnMap).performClick()
        runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }
        StandInMap.current().dragTo(LatLng(38.6365, -90.2339))
        runUntil { core()?.destinationAddress?.latitude == 38.6365 }
        drainRequests()
        map.findViewById<View>(R.id.btnSetDropoff).performClick()
        runUntil(20_000) { machine.state is ProposalsListState<*> }

        assertTrue(drainRequests().contains("/ops/rider/proposal/get"))
        val sections = ViewModelProvider(map)[ProposalViewModel::class.java].getSections().value
        val cards = sections.values.flatten().filterIsInstance<Proposal>()
        assertEquals(listOf(RideSupplier.VIA, RideSupplier.VIA_PRIVATE), cards.map { it.rideSupplier })
        val selected = (machine.state.payload as ProposalStatePayload).selectedProposalContainer
        assertTrue(sections.firstProposalCard!!.id.matches(selected.proposal))
    }

    private fun core() = (TripStateMachine.getInstance().state.payload as? CorePayloadHolder)?.corePayload
}
