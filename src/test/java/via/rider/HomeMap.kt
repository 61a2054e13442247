package via.rider

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import via.backend.RiderBackend
import via.rider.activities.MapActivity
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.repository.CredentialsRepository
import via.rider.statemachine.TripStateMachine
import via.rider.statemachine.states.idle.SetOriginState

/**
 * Starts the backend stand-in, signs [riderId] in when one is given, opens the launcher's activity (the splash) and
 * the home map it starts, and runs until the map sets the pickup.
 */
fun startHomeMap(riderId: Long? = null): ActivityController<MapActivity> {
    RiderBackend.start()
    val app = RuntimeEnvironment.getApplication()
    riderId?.let { CredentialsRepository(app).saveCredentials(WhoAmI(it, "token")) }
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
    idleUntil { splash.isFinishing }
    val controller = Robolectric.buildActivity(MapActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
    runUntil { TripStateMachine.getInstance().state.javaClass == SetOriginState::class.java }
    return controller
}

/** The paths of the requests the backend stand-in received since the last call. */
fun drainRequests(): List<String> = generateSequence { RiderBackend.takeRequest() }.map { it.path!! }.toList()
