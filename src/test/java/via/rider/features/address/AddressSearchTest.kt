package via.rider.features.address

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.drainRequests
import via.rider.features.timeslots.composeTexts
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetDestinationState
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.statemachine.states.idle.suggestions.EditOriginAddressState
import via.rider.statemachine.states.proposal.ProposalsListState
import via.rider.viewmodel.AddressesViewModel
import androidx.recyclerview.widget.RecyclerView
import via.rider.adapters.AddressSuggestionsAdapterNew
import via.rider.model.SuggestionType
import org.robolectric.Shadows.shadowOf
import via.rider.activities.searchingfordriver.SearchingForDriverActivity
import via.rider.features.timeslots.clickBookRide
import via.rider.interfaces.CorePayloadHolder
import via.rider.startAtProposals
import via.rider.statemachine.payload.IdleStatePayload

/** Drop-off by typed search from the app's start, on to the proposals and back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class AddressSearchTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Suppress("DEPRECATION")
    @Test
    fun typedDropoffShowsHistoryAndGeocodedPlacesAndPickingOneGoesOnToProposals() {
        // A ride to Olive St booked before: booking keeps its pickup and drop-off in the history (Room).
        val booked = startAtProposals(71, dropoff = LatLng(38.6054, -90.2570))
        val past = (TripStateMachine.getInstance().state.payload as CorePayloadHolder).corePayload.destinationAddress
        runUntil { clickBookRide(booked.get()) }
        runUntil { shadowOf(booked.get()).peekNextStartedActivity()?.component?.className == SearchingForDriverActivity::class.java.name }
        booked.pause().stop().destroy()

        // The app is opened again.
        controller = startHomeMap(71)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        val payload = { machine.state.payload as IdleStatePayload }

        // The pickup by dragging the map; confirming it on the sheet opens the drop-off's input.
        StandInMap.current().dragTo(LatLng(38.6150, -90.2400))
        runUntil { machine.state.javaClass == SetOriginState::class.java && payload().originAddress?.street == "1647 Lucas Ave" }
        val addresses = ViewModelProvider(map)[AddressesViewModel::class.java]
        tap(map, R.id.originConfirmButton)
        runUntil { machine.state.javaClass == EditDestinationAddressState::class.java }

        val input = map.findViewById<EditText>(R.id.tvDestinationInputText)
        input.setText("olve")
        runUntil { machine.state.javaClass == EditDestinationAddressState::class.java && payload().destinationAddressInputText == "olve" }
        // The swap arrow exchanges the two sides, the typed text with them: the pickup becomes the drop-off and the
        // pickup is edited; again, and they are back.
        tap(map, R.id.ivSwapArrow)
        runUntil { machine.state.javaClass == EditOriginAddressState::class.java }
        assertEquals("olve", map.findViewById<EditText>(R.id.tvOriginInputText).text.toString())
        assertNull(payload().originAddress)
        assertEquals("1647 Lucas Ave, St. Louis", payload().destinationAddress.fullAddress)
        assertEquals(38.6150, payload().corePayload.destinationLatLng.lat, 1e-9)
        tap(map, R.id.ivSwapArrow)
        runUntil { machine.state.javaClass == EditDestinationAddressState::class.java }
        assertEquals("olve", input.text.toString())
        assertEquals("1647 Lucas Ave, St. Louis", payload().originAddress.fullAddress)
        assertNull(payload().destinationAddress)
        // A mistyped search is emptied with the field's clear button.
        tap(map, R.id.ivClearDestinationAddressInput)
        runUntil { payload().destinationAddressInputText == "" }
        assertEquals("", input.text.toString())
        drainRequests()

        // With the app's server out of reach (Google's geocoder still answers), a typed search still lists Google's
        // places, only without the server's points of interest.
        val server = System.getProperty(RiderBackend.BASE_URL_PROPERTY)
        System.setProperty(RiderBackend.BASE_URL_PROPERTY, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        input.setText("union")
        runUntil {
            addresses.getSuggestions().any {
                it.suggestionType == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT && it.serializableFavorite.latLng.lat == 38.6290
            }
        }
        assertTrue(addresses.getSuggestions().none { it.suggestionType == SuggestionType.SUGGESTION_TYPE_POI_ELEMENT })
        System.setProperty(RiderBackend.BASE_URL_PROPERTY, server)
        drainRequests()

        input.setText("olive")
        val list = map.findViewById<RecyclerView>(R.id.rvAddressSuggestions)
        val adapter = list.adapter as AddressSuggestionsAdapterNew
        runUntil {
            machine.state.javaClass == EditDestinationAddressState::class.java &&
                addresses.getSuggestions().any { it.suggestionType == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT } &&
                adapter.itemCount == addresses.getSuggestions().size
        }
        // The typed text went to Google's geocoder (the backend stand-in) and to the POI search.
        val requests = drainRequests()
        assertTrue(requests.toString(), requests.any { it.startsWith("/maps/api/geocode/json") && it.contains("address=olive") })
        assertTrue(requests.toString(), requests.any { it == "/pois/get" })

        val suggestions = addresses.getSuggestions()
        val historyRows = suggestions.filter { it.suggestionType == SuggestionType.SUGGESTION_TYPE_HISTORY_ELEMENT }
        assertEquals(listOf(past.street), historyRows.map { it.serializableFavorite.name })
        val place = suggestions.single { it.suggestionType == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT }
        // The street is named at the centre's longitude when no house number is typed.
        assertEquals("2000 Olive St, St. Louis", place.serializableFavorite.fullAddress)

        // Tap the place's row in the list: with the pickup set, the proposals for the trip are asked for and listed.
        val position = suggestions.indexOf(place)
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        assertEquals("2000 Olive St", holder.title.text.toString())
        holder.itemView.performClick()
        runUntil(20_000) { machine.state is ProposalsListState<*> }
        val asked = generateSequence { RiderBackend.takeRequest() }.first { it.path == "/ops/rider/proposal/get" }
        val sent = ObjectMapper().readTree(asked.body.readUtf8())
        assertEquals(38.6150, sent.path("origin").path("lat").doubleValue(), 1e-9)
        assertEquals(-90.2400, sent.path("origin").path("lng").doubleValue(), 1e-9)
        assertEquals("2000 Olive St, St. Louis", sent.path("destination").path("address").textValue())
        assertEquals(place.serializableFavorite.latLng.lat, sent.path("destination").path("lat").doubleValue(), 1e-9)
        assertEquals(-90.1994, sent.path("destination").path("lng").doubleValue(), 1e-4)

        // Back as the list comes, before the drawer is drawn, only collapses the sheet: proposal states let it pass.
        map.onBackPressed()
        assertTrue(machine.state is ProposalsListState<*>)
        // Back on the drawn list asks to cancel; yes returns to the address selection, the drop-off kept.
        runUntil { composeTexts(map).contains("1647 Lucas Ave, St. Louis") }
        map.onBackPressed()
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { machine.state.javaClass == SetDestinationState::class.java }
        assertEquals("2000 Olive St, St. Louis", payload().destinationAddress.fullAddress)
        assertFalse(payload().isReadyForProposal)
    }

    /** Taps a view of the home sheet as the rider does, once it is on screen. */
    private fun tap(map: MapActivity, id: Int) {
        val view = map.findViewById<View>(id)
        runUntil { view.isShown }
        view.performClick()
    }
}
