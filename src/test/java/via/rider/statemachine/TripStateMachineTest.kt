package via.rider.statemachine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import via.backend.RiderBackend
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.frontend.response.ProposalResponse
import via.rider.idleUntil
import via.rider.statemachine.events.idle.ClickClearDestinationAddressInputEvent
import via.rider.statemachine.events.idle.ClickDestinationAddressViewEvent
import via.rider.statemachine.events.idle.DestinationAddressInputEditedEvent
import via.rider.statemachine.events.idle.DestinationAddressSuggestionsResponseEvent
import via.rider.statemachine.events.idle.UpdatedPermittedAreasInEditOriginAddressEvent
import via.rider.statemachine.events.map.MapReadyEvent
import via.rider.statemachine.events.proposal.GetProposalResponseEvent
import via.rider.statemachine.payload.AddressSuggestionResponseEventPayload
import via.rider.statemachine.payload.IdleStatePayload
import via.rider.statemachine.states.loading.MapLoadingState
import via.statemachine.Event

/**
 * The home flow through the app's trip state machine and its idle handler: map ready, typing a
 * drop-off, suggestions, clearing; an event the state does not take leaves the state as it was.
 */
@RunWith(RobolectricTestRunner::class)
class TripStateMachineTest {
    private val machine = TripStateMachine.getInstance()

    @Before
    fun reset() {
        RiderBackend.start()
        machine.reset()
    }

    private fun <P> send(eventClass: Class<out Event<out P>>, payload: P? = null) {
        machine.dispatch(Event.Builder<P>(eventClass).setPayload(payload))
        idleUntil { true }
    }

    private fun stateName() = machine.state.javaClass.simpleName

    @Test
    fun typingADropOffBringsSuggestionsAndClearingEmptiesTheInput() {
        assertTrue(machine.state is MapLoadingState)
        send(MapReadyEvent::class.java, ViaLatLng(38.627, -90.199))
        assertEquals("OriginMapReadyAndMovingState", stateName())

        send(ClickDestinationAddressViewEvent::class.java)
        assertEquals("UpdatePermittedAreasInEditOriginAddressState", stateName())
        send(UpdatedPermittedAreasInEditOriginAddressEvent::class.java)
        assertEquals("EditDestinationAddressState", stateName())

        send(DestinationAddressInputEditedEvent::class.java, "main st")
        assertEquals("RequestingDestinationAddressAutoCompleteState", stateName())
        send(
            DestinationAddressSuggestionsResponseEvent::class.java,
            AddressSuggestionResponseEventPayload("main st", emptyList(), emptyList(), 1, 1, null)
        )
        assertEquals("EditDestinationAddressState", stateName())

        send(ClickClearDestinationAddressInputEvent::class.java, "")
        assertEquals("EditDestinationAddressState", stateName())
        assertEquals("", (machine.state.payload as IdleStatePayload).destinationAddressInputText.orEmpty())
    }

    @Test
    fun anEventTheStateDoesNotTakeKeepsTheState() {
        send(MapReadyEvent::class.java, ViaLatLng(38.627, -90.199))
        val before = machine.state
        send(GetProposalResponseEvent::class.java, null as ProposalResponse?)
        assertTrue(machine.state === before)
    }
}
