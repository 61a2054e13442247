package via.rider.menu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.ViaRiderApplication
import via.rider.activities.MapActivity
import via.rider.components.ViaDialog
import via.rider.eventbus.event.LogoutEvent
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.model.NavigationDrawerItem
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine

/** The map's side menu: its items open their screens, and logging out asks first and then signs the rider out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SideMenuTest {

    @Test
    fun menuItemsOpenTheirScreens() {
        val map = openMap().get()
        val opened = listOf(
            NavigationDrawerItem.FAVORITES,
            NavigationDrawerItem.RIDE_HISTORY,
            NavigationDrawerItem.HELP_CENTER,
            NavigationDrawerItem.INBOX,
        ).map { item ->
            map.onNavigationItemSelected(item, null)
            // Beside the screen, the map's own location permission request may be among the started intents.
            generateSequence { shadowOf(map).nextStartedActivity }.mapNotNull { it.component }.single().className.substringAfterLast('.')
        }
        assertEquals(listOf("FavoritesActivity", "HistoryActivity", "SupportCenterActivity", "InboxActivity"), opened)
    }

    @Test
    fun logoutAsksAndSignsTheRiderOut() {
        RepositoriesContainer.getInstance().credentialsRepository.saveCredentials(WhoAmI(31, "token"))
        val map = openMap().get()

        ViaRiderApplication.getInstance().eventBus.post(LogoutEvent())
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as ViaDialog
        assertTrue(dialog.isShowing)
        assertEquals(map.getString(R.string.logout_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(RepositoriesContainer.getInstance().credentialsRepository.credentials.isPresent)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !RepositoriesContainer.getInstance().credentialsRepository.credentials.isPresent }
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val launcher = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage(map.packageName)!!
        assertEquals(launcher.component, restart.component)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    private fun openMap(): ActivityController<MapActivity> {
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        // The phone is online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        val controller = Robolectric.buildActivity(MapActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        idleUntil { TripStateMachine.getInstance().state.javaClass.simpleName != "MapLoadingState" }
        return controller
    }
}
