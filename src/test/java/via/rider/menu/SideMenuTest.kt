package via.rider.menu

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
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
import via.rider.PlayServicesShadow
import via.rider.ViaRiderApplication
import via.rider.components.ViaDialog
import via.rider.eventbus.event.LogoutEvent
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.startHomeMap
import via.rider.model.NavigationDrawerItem
import via.rider.repository.repository.RepositoriesContainer

/** The map's side menu: its items open their screens (the pass screen of job 19 among them), and logging out asks first and then signs the rider out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SideMenuTest {

    @Test
    fun menuItemsOpenTheirScreens() {
        val map = startHomeMap().get()
        val opened = listOf(
            NavigationDrawerItem.FAVORITES,
            NavigationDrawerItem.RIDE_HISTORY,
            NavigationDrawerItem.HELP_CENTER,
            NavigationDrawerItem.INBOX,
            NavigationDrawerItem.VIAPASS,
        ).map { item ->
            map.onNavigationItemSelected(item, null)
            shadowOf(Looper.getMainLooper()).idle()
            // Beside the screen, the map's own location permission request may be among the started intents.
            generateSequence { shadowOf(map).nextStartedActivity }.mapNotNull { it.component }.single().className.substringAfterLast('.')
        }
        assertEquals(listOf("FavoritesActivity", "HistoryActivity", "SupportCenterActivity", "InboxActivity", "ViaPassActivity"), opened)
    }

    @Test
    fun logoutAsksAndSignsTheRiderOut() {
        RepositoriesContainer.getInstance().credentialsRepository.saveCredentials(WhoAmI(31, "token"))
        val map = startHomeMap().get()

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
}
