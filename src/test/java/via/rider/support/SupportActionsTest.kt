/*
 * Opens each support entry from the home map's side menu and checks what it starts. To reach an
 * entry, the test selects the drawer item and builds SupportCenterActivity from the intent the map
 * started. It then clicks the single view that shows the entry's string. The outcome is read back
 * from the started intents and from the Zendesk and Smooch singletons.
 */
package via.rider.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ridewithvia.lou.saintlouis.R
import io.smooch.core.InitializationStatus
import io.smooch.core.Smooch
import io.smooch.ui.ConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.activities.support.SupportCenterActivity
import via.rider.model.NavigationDrawerItem
import via.rider.startHomeMap
import via.rider.repository.repository.RepositoriesContainer
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity

/** Help centre and support chat from the side menu's support screen: the city's help centre URL and chat key come with the rider configuration. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SupportActionsTest {

    @Test
    fun helpCentreOpensWithTheNormalisedUrlAndChatOpensWithTheServedKey() {
        val map = startHomeMap().get()

        val helpScreen = openSupportScreen(map, NavigationDrawerItem.HELP_CENTER)
        tap(helpScreen, R.string.screen_support_center)
        assertEquals(HelpCenterActivity::class.java.name, started(helpScreen).component!!.className)
        assertEquals("https://stlouis.help.ridewithvia.example/", Zendesk.INSTANCE.zendeskUrl)

        val key = RepositoriesContainer.getInstance().credentialsRepository.sunshineChatAccountKey
        assertEquals("stlouis-sunshine-integration", key)
        tap(openSupportScreen(map, NavigationDrawerItem.CONTACT_US), R.string.contact_us)
        // The chat is read off the application's started activities, not off the support screen's.
        val chat = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, chat.component!!.className)
        assertEquals(InitializationStatus.SUCCESS, Smooch.getInitializationStatus())
        // The chat must be set up with the same key that the credentials repository holds.
        assertEquals(key, Smooch.getSettings().integrationId)
    }

    private fun openSupportScreen(map: MapActivity, item: NavigationDrawerItem): SupportCenterActivity {
        map.onNavigationItemSelected(item, null)
        // Building the screen from the map's started intent hands it whatever extras the drawer
        // item put on that intent.
        return Robolectric.buildActivity(SupportCenterActivity::class.java, started(map)).setup().get()
    }

    /** Beside the screen, the map's own location permission request may be among the started intents. */
    private fun started(activity: Activity): Intent {
        shadowOf(Looper.getMainLooper()).idle()
        // Reading nextStartedActivity until it gives null drains every pending intent, so a later
        // call sees only newer ones. single then fails unless exactly one of them names a
        // component.
        return generateSequence { shadowOf(activity).nextStartedActivity }.single { it.component != null }
    }

    /**
     * Fails unless exactly one TextView on the screen shows the text, so a duplicated label breaks
     * the lookup.
     */
    private fun tap(activity: Activity, text: Int) =
        views(activity.window.decorView).filterIsInstance<TextView>().single { it.text == activity.getString(text) }.performClick()

    /**
     * Depth first, with each parent before its children, starting with the view itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
