package via.rider.components.pubtrans

import android.graphics.drawable.ColorDrawable
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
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
import java.util.Date
import via.backend.RiderBackend
import via.rider.awaitOpeningSuggestions
import via.rider.drainRequests
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.components.pubtrans.recycler.LineDetailsRecycler
import via.rider.features.poi.model.PoiMarker
import via.rider.runUntil
import via.rider.startHomeMap
import via.rider.interfaces.CorePayloadHolder
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.proposal.ProposalsListState

/**
 * A transit stop tapped as the drop-off on the home map shows its departures; a departure's line is drawn on
 * the map, and the chosen departure sets the ride time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class HomeTimetableTest {
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun departureChosenFromTheStopsTimetableSetsTheRideTime() {
        controller = startHomeMap(24)
        val map = controller!!.get()
        val machine = TripStateMachine.getInstance()
        StandInMap.current().dragTo(LatLng(38.6350, -90.2150))
        runUntil { (machine.state.payload as? CorePayloadHolder)?.corePayload?.originAddress?.fullAddress != null && machine.state.javaClass == SetOriginState::class.java }
        // The rider has had the map open a moment: the suggestions fetched on opening have arrived.
        awaitOpeningSuggestions()
        map.findViewById<View>(R.id.originConfirmButton)!!.performClick()
        map.findViewById<View>(R.id.llSetOnMap)!!.performClick()
        runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }

        // The Stadium stop's marker, as the app drew it, tapped.
        StandInMap.current().dragTo(LatLng(38.6230, -90.1930))
        val stadium = { StandInMap.current().markers.firstOrNull { (it.tag as? PoiMarker)?.title == "Stadium" } }
        runUntil { stadium() != null }
        val stop = stadium()!!.position
        StandInMap.current().clickMarker(stadium()!!)
        runUntil { selects(map).isNotEmpty() }

        // The first departure's line tapped: its details draw the line on the map, in the line's colour up to the stop.
        val row = selects(map).first().parent as ViewGroup
        val lineColor = (row.getChildAt(0).background as ColorDrawable).color
        val drawn = { StandInMap.current().polylines.filter { it.color == lineColor && it.points.isNotEmpty() } }
        row.performClick()
        runUntil { drawn().isNotEmpty() }
        assertEquals(stop, drawn().single().points.last())
        // Back from the line's details to the stop's departures.
        map.onBackPressed()
        runUntil { selects(map).isNotEmpty() }
        drainRequests()

        // The collapsed sheet has room for part of one row: the rider scrolls the list until the second shows too.
        val departures = all(map.window.decorView) { it is LineDetailsRecycler && it.isShown }.single() as LineDetailsRecycler
        departures.scrollBy(0, departures.getChildAt(0).height - departures.height / 2)
        runUntil { selects(map).size > 1 }

        // The departures are the stand-in's for the stop; choosing the second asks for rides at the time it shows.
        val select = selects(map)[1]
        val shown = (((select.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString()
        select.performClick()
        runUntil(20_000) { machine.state is ProposalsListState<*> }
        val asked = generateSequence { RiderBackend.takeRequest() }.toList()
        val sent = ObjectMapper().readTree(asked.single { it.path == "/ops/rider/proposal/get" }.body.readUtf8())
        val time = sent.path("ride_schedule").path("start_time").longValue()
        assertEquals(shown, DateFormat.getTimeFormat(map).format(Date(time)))
        assertTrue(time >= System.currentTimeMillis() - 60_000)
    }

    private fun selects(map: MapActivity): List<View> = all(map.window.decorView) {
        it is Button && it.text == map.getString(R.string.pubtrans_select_departure) && it.isShown
    }

    private fun all(view: View, match: (View) -> Boolean): List<View> =
        listOfNotNull(view.takeIf(match)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), match) } else emptyList()
}
