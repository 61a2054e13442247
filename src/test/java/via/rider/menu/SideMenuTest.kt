package via.rider.menu

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.components.ViaDialog
import via.rider.components.ViaDrawerLayout
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.repository.repository.RepositoriesContainer
import via.rider.runUntil
import via.rider.startHomeMap

/**
 * The map's side menu, opened from the toolbar's menu icon: the rider configuration's rows open their screens (the pass
 * screen among them) or a web page, and Log out asks first and then signs the rider out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SideMenuTest {

    /** Opens the menu with its icon and taps the row with [label]; returns the intents started. */
    private fun tapRow(map: MapActivity, label: String): List<Intent> {
        val icon = map.findViewById<View>(R.id.menuIcon)
        assertEquals(View.VISIBLE, icon.visibility)
        icon.performClick()
        // Robolectric draws no frames: the drawer's slide moves on as each frame's draw would move it.
        val drawer = map.findViewById<ViaDrawerLayout>(R.id.drawerLayout)
        runUntil { drawer.computeScroll(); drawer.isDrawerOpen() }
        val list = map.findViewById<ListView>(R.id.menuList)
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(
            listOf("Favorites", "Ride history", "Scheduled rides", "Ride pass", "Payment", "Share", "Inbox", "Help center", "Pass terms", "Log out"),
            labels,
        )
        shadowOf(list).performItemClick(labels.indexOf(label))
        runUntil { drawer.computeScroll(); !drawer.isDrawerOpen() }
        return generateSequence { shadowOf(map).nextStartedActivity }.toList()
    }

    @Test
    fun menuRowsOpenTheirScreens() {
        val map = startHomeMap().get()
        val opened = listOf("Favorites", "Ride history", "Help center", "Inbox", "Ride pass").map { label ->
            // Beside the screen, the map's own location permission request may be among the started intents.
            tapRow(map, label).mapNotNull { it.component }.single().className.substringAfterLast('.')
        }
        assertEquals(listOf("FavoritesActivity", "HistoryActivity", "SupportCenterActivity", "InboxActivity", "ViaPassActivity"), opened)

        val page = tapRow(map, "Pass terms").single { it.action == Intent.ACTION_VIEW }.data!!
        assertEquals("/passes/terms", page.path)

        // Offline, the scheduled rides are not opened.
        val connectivity = map.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertTrue(tapRow(map, "Scheduled rides").all { it.component == null })
        val dialog = ShadowDialog.getLatestDialog() as ViaDialog
        assertEquals(map.getString(R.string.no_connection_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun logoutAsksAndSignsTheRiderOut() {
        RepositoriesContainer.getInstance().credentialsRepository.saveCredentials(WhoAmI(31, "token"))
        val map = startHomeMap().get()

        tapRow(map, "Log out")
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
}
