package via.rider.support

import androidx.lifecycle.ViewModelProvider
import io.smooch.core.InitializationStatus
import io.smooch.core.Smooch
import io.smooch.ui.ConversationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import via.rider.PlayServicesShadow
import via.rider.startHomeMap
import via.rider.repository.repository.RepositoriesContainer
import via.rider.viewmodel.LegacyMapViewModel
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity

/** Help centre and support chat from the map: the city's help centre URL and chat key come with the rider configuration. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class SupportActionsTest {

    @Test
    fun helpCentreOpensWithTheNormalisedUrlAndChatOpensWithTheServedKey() {
        val map = startHomeMap().get()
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
}
