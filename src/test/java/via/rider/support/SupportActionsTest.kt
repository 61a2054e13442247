package via.rider.support

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.idleUntil
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine
import via.rider.viewmodel.LegacyMapViewModel
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity

/** Help centre and support chat from the map: the city's help centre URL and chat key come with the rider configuration. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SupportActionsTest {

    @Test
    fun helpCentreOpensWithTheNormalisedUrlAndChatOpensWithTheServedKey() {
        val map = openMap().get()
        val support = ViewModelProvider(map)[LegacyMapViewModel::class.java]

        support.openSupportCenter(null)
        val helpCentre = generateSequence { shadowOf(map).nextStartedActivity }.mapNotNull { it.component }.single()
        assertEquals(HelpCenterActivity::class.java.name, helpCentre.className)
        assertEquals("https://stlouis.help.ridewithvia.example/", Zendesk.INSTANCE.zendeskUrl)

        val key = RepositoriesContainer.getInstance().credentialsRepository.sunshineChatAccountKey
        assertEquals("stlouis-sunshine-integration", key)
        support.openChat()
        val chat = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, chat.component!!.className)
        assertEquals(InitializationStatus.SUCCESS, Smooch.getInitializationStatus())
        assertEquals(key, Smooch.getSettings().integrationId)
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
