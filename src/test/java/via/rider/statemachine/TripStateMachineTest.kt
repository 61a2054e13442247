/*
 * Drives the one shared trip state machine through events and checks where it lands. reset() runs
 * before every test, because all tests share the instance from getInstance(). Events go in only
 * through send. send builds an Event of the given class with an optional payload and dispatches
 * it. It then calls idleUntil with a condition that already holds, before the test reads anything.
 * States are checked by their simple class name, and payloads by casting the state's payload to
 * IdleStatePayload.
 */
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
import android.location.Address
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import via.rider.analytics.AnalyticsManager
import via.rider.idleUntil
import via.rider.statemachine.events.idle.ClickSetOriginEvent
import via.statemachine.interfaces.StateChangeListener
import via.rider.model.SuggestionType
import via.rider.statemachine.events.idle.ClickDestinationSuggestionEvent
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
 * drop-off, suggestions, picking one, clearing; listeners and analytics logs; an event the state does
 * not take leaves the state as it was.
 */
@RunWith(RobolectricTestRunner::class)
class TripStateMachineTest {
    /**
     * All three tests share this one instance, so whatever a test leaves in it stays there until
     * the next reset.
     */
    private val machine = TripStateMachine.getInstance()

    @Before
    fun reset() {
        RiderBackend.start()
        machine.reset()
    }

    /**
     * P ties the event class to its payload type. With the default null, the event carries no
     * payload.
     */
    private fun <P> send(eventClass: Class<out Event<out P>>, payload: P? = null) {
        machine.dispatch(Event.Builder<P>(eventClass).setPayload(payload))
        idleUntil { true }
    }

    /**
     * Comparing names saves importing every state class. Renaming a state class breaks these
     * asserts without any compile error.
     */
    private fun stateName() = machine.state.javaClass.simpleName

    @Test
    fun typingADropOffBringsSuggestionsAndClearingEmptiesTheInput() {
        assertTrue(machine.state is MapLoadingState)
        send(MapReadyEvent::class.java, ViaLatLng(38.627, -90.199))
        assertEquals("OriginMapReadyAndMovingState", stateName())

        // A tap on the drop-off field first passes through the permitted-areas state. Only its
        // follow-up event reaches the edit state.
        send(ClickDestinationAddressViewEvent::class.java)
        assertEquals("UpdatePermittedAreasInEditOriginAddressState", stateName())
        send(UpdatedPermittedAreasInEditOriginAddressEvent::class.java)
        assertEquals("EditDestinationAddressState", stateName())

        send(DestinationAddressInputEditedEvent::class.java, "main st")
        assertEquals("RequestingDestinationAddressAutoCompleteState", stateName())
        // A response with both lists empty still returns the machine to the edit state.
        send(
            DestinationAddressSuggestionsResponseEvent::class.java,
            AddressSuggestionResponseEventPayload("main st", emptyList(), emptyList(), 1, 1, null)
        )
        assertEquals("EditDestinationAddressState", stateName())

        val address = Address(Locale.US).apply {
            featureName = "Main St"
            setAddressLine(0, "Main St, St. Louis")
            latitude = 38.631
            longitude = -90.192
        }
        send(
            DestinationAddressSuggestionsResponseEvent::class.java,
            AddressSuggestionResponseEventPayload("main st", listOf(address), emptyList(), 1, 1, null)
        )
        // single fails unless the one address produced exactly one place suggestion, so an extra
        // place suggestion or a missing one breaks the test here.
        val picked = (machine.state.payload as IdleStatePayload).destinationAddressesSuggestions
            .single { it.suggestionType == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT }
        send(ClickDestinationSuggestionEvent::class.java, picked)
        // The drop-off is set; with no pickup chosen yet the rider is asked for one.
        assertEquals("EditOriginAddressState", stateName())
        // The Address's 38.631, -90.192 is expected to come back exactly as the drop-off point.
        assertEquals(ViaLatLng(38.631, -90.192), (machine.state.payload as IdleStatePayload).destinationLatLng)

        send(ClickClearDestinationAddressInputEvent::class.java, "")
        assertEquals("EditDestinationAddressState", stateName())
        // orEmpty lets a null input text pass as well as an empty one.
        assertEquals("", (machine.state.payload as IdleStatePayload).destinationAddressInputText.orEmpty())
    }

    @Test
    fun listenersHearTheNewStateAndTheEventsAnalyticsLogFires() {
        val heard = mutableListOf<String>()
        machine.subscribe(StateChangeListener { newState, _ -> heard += newState.javaClass.simpleName })
        // Outside the service area: the set-pickup log fires only where no service polygon is.
        send(MapReadyEvent::class.java, ViaLatLng(38.9, -90.6))
        // Exactly one change is expected from MapReady. A second notification or a missing one
        // fails the list comparison.
        assertEquals(listOf("OriginMapReadyAndMovingState"), heard)

        val analytics = AnalyticsManager.getInstance(RuntimeEnvironment.getApplication())
        send(ClickSetOriginEvent::class.java, machine.state.payload as IdleStatePayload)
        assertTrue(analytics.getSentEvents().any { it.name == "requested ride - set pickup" })
    }

    @Test
    fun anEventTheStateDoesNotTakeKeepsTheState() {
        send(MapReadyEvent::class.java, ViaLatLng(38.627, -90.199))
        val before = machine.state
        // The cast fixes P as ProposalResponse, so the null payload still type-checks against the
        // event class.
        send(GetProposalResponseEvent::class.java, null as ProposalResponse?)
        // === checks that the very same state object remains, not merely an equal one.
        assertTrue(machine.state === before)
    }
}
