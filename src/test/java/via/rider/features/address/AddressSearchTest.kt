package via.rider.features.address

import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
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
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.drainRequests
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.EditDestinationAddressState
import via.rider.viewmodel.AddressesViewModel
import androidx.recyclerview.widget.RecyclerView
import via.rider.adapters.AddressSuggestionsAdapterNew
import via.rider.model.SuggestionType
import via.rider.repository.entities.AddressEntity
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.payload.IdleStatePayload

/** Drop-off by typed search from the app's start (job 3). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class AddressSearchTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun typedDropoffShowsHistoryAndGeocodedPlacesAndPickingOneSetsTheDropoff() {
        val map = startAtPickup()
        val machine = TripStateMachine.getInstance()
        // A drop-off booked before, kept in Room as booking does (SaveProposalAddressesUseCase).
        val history = RepositoriesContainer.getInstance().addressHistoryRepository
        val past = AddressEntity("1500 Olive St", "St. Louis")
        history.save(past, 38.6301, -90.2570, 1)
        assertEquals(listOf("1500 Olive St"), history.history.map { it.name })

        val addresses = ViewModelProvider(map)[AddressesViewModel::class.java]
        addresses.onDestinationAddressViewClick(map.findViewById(R.id.readOnlyDestinationAddress))
        runUntil { machine.state.javaClass == EditDestinationAddressState::class.java }
        drainRequests()

        map.findViewById<EditText>(R.id.tvDestinationInputText).setText("olive")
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
        assertEquals(listOf("1500 Olive St"), historyRows.map { it.serializableFavorite.name })
        val place = suggestions.single { it.suggestionType == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT }
        // The street is named at the centre's longitude when no house number is typed.
        assertEquals("2000 Olive St, St. Louis", place.serializableFavorite.fullAddress)

        // Tap the place's row in the list.
        val position = suggestions.indexOf(place)
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        assertEquals("2000 Olive St", holder.title.text.toString())
        holder.itemView.performClick()

        runUntil { (machine.state.payload as? IdleStatePayload)?.destinationAddress?.fullAddress == "2000 Olive St, St. Louis" }
        val payload = machine.state.payload as IdleStatePayload
        assertEquals(place.serializableFavorite.latLng.lat, payload.corePayload.destinationLatLng.lat, 1e-9)
        assertEquals(place.serializableFavorite.latLng.lng, payload.corePayload.destinationLatLng.lng, 1e-9)
        assertEquals(-90.1994, payload.corePayload.destinationLatLng.lng, 1e-4)
    }

    private fun startAtPickup(): MapActivity {
        controller = startHomeMap()
        return controller!!.get()
    }

}
