package via.rider

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.standin.StandInMap
import com.ridewithvia.lou.saintlouis.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import via.backend.RiderBackend
import via.rider.activities.MapActivity
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.interfaces.CorePayloadHolder
import via.rider.repository.CredentialsRepository
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.payload.EditIdleAddressStatePayload
import via.rider.statemachine.states.idle.SetOriginState
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationAfterOriginSetState
import via.rider.statemachine.states.proposal.ProposalsListState

/**
 * Starts the backend stand-in, signs [riderId] in when one is given, opens the launcher's activity (the splash) and
 * the home map it starts, and runs until the map sets the pickup.
 */
fun startHomeMap(riderId: Long? = null): ActivityController<MapActivity> {
    RiderBackend.start()
    val app = RuntimeEnvironment.getApplication()
    riderId?.let { CredentialsRepository(app).saveCredentials(WhoAmI(it, "token")) }
    // The phone is online: payments check for an internet connection first.
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
    idleUntil { splash.isFinishing }
    val controller = Robolectric.buildActivity(MapActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
    runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java }
    return controller
}

/**
 * Runs until the suggestions the map fetches on opening have come: their late answer rebuilds whatever state is
 * current with an edit payload, so tests that go on from the home map wait for it first.
 */
fun awaitOpeningSuggestions() =
    runUntil { (TripStateMachine.getInstance().state.payload as? EditIdleAddressStatePayload)?.originAddressesSuggestions != null }

/** The paths of the requests the backend stand-in received since the last call. */
fun drainRequests(): List<String> = generateSequence { RiderBackend.takeRequest() }.map { it.path!! }.toList()

/**
 * From the app's start as [riderId]: the pickup dragged, the drop-off set on the map at [dropoff] ("set on map", then
 * the drop-off button), until the proposals are listed.
 */
fun startAtProposals(riderId: Long, dropoff: LatLng = LatLng(38.6365, -90.2339)): ActivityController<MapActivity> {
    val controller = startHomeMap(riderId)
    awaitOpeningSuggestions()
    setTripOnMap(controller.get(), dropoff)
    runUntil(20_000) { TripStateMachine.getInstance().state is ProposalsListState<*> }
    return controller
}

/** On [map]'s pickup selection: the pickup dragged, the drop-off set on the map at [dropoff], then its button tapped. */
fun setTripOnMap(map: MapActivity, dropoff: LatLng = LatLng(38.6365, -90.2339)) {
    val machine = TripStateMachine.getInstance()
    val core = { (machine.state.payload as? CorePayloadHolder)?.corePayload }
    StandInMap.current().dragTo(LatLng(38.6300, -90.2000))
    runUntil { core()?.originAddress?.latitude == 38.63 && machine.state.javaClass == SetOriginState::class.java }
    map.findViewById<View>(R.id.originConfirmButton).performClick()
    map.findViewById<View>(R.id.llSetOnMap).performClick()
    runUntil { machine.state is SetOnMapDestinationAfterOriginSetState }
    StandInMap.current().dragTo(dropoff)
    runUntil { core()?.destinationAddress?.latitude == dropoff.latitude }
    map.findViewById<View>(R.id.btnSetDropoff).performClick()
}
