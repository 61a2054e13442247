/*
 * Starts the app through its launcher and the map, then gives ViaFirebaseMessagingService three
 * pushes and a new token. It checks what LeanplumPushFirebaseMessagingService and FcmService
 * recorded, and the token kept by the credentials repository and by Smooch. startApp must run
 * first. The Leanplum URLs are checked in the order the pushes arrived.
 */
package via.rider.services

import android.app.Activity
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.leanplum.LeanplumPushFirebaseMessagingService
import io.smooch.core.FcmService
import io.smooch.core.Smooch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import via.backend.RiderBackend
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.idleUntil
import via.rider.repository.repository.RepositoriesContainer
import via.rider.statemachine.TripStateMachine

/** Pushes after the app has started and fetched the city's chat key: Leanplum's are rewritten and handed on, the chat's go to Smooch. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class PushMessagesTest {

    @Test
    fun messagesAreRewrittenAndHandedOnAndTheNewTokenIsStored() {
        startApp()
        // create() runs the service's onCreate only; the test calls its callbacks directly.
        val service = Robolectric.buildService(ViaFirebaseMessagingService::class.java).create().get()

        // A Leanplum "Open URL" push: the URL it hands on gains
        // app_launch_from_push_notification=true as a query parameter.
        service.onMessageReceived(
            RemoteMessage.Builder("rider@fcm").addData("lp_message", "Spring offer")
                .addData("_lpx", """{"__name__":"Open URL","URL":"https://ridewithvia.example/offer"}""").build(),
        )
        // An "Alert" push has no URL; it is handed on with "<app scheme>://default" plus the same
        // parameter, as the second expected entry shows.
        service.onMessageReceived(
            RemoteMessage.Builder("rider@fcm").addData("lp_message", "Hello").addData("_lpx", """{"__name__":"Alert"}""").build(),
        )
        // A push marked smoochNotification goes to FcmService with its data map unchanged and does
        // not appear among Leanplum's messages.
        service.onMessageReceived(RemoteMessage.Builder("rider@fcm").addData("smoochNotification", "true").addData("text", "Hi").build())
        // One new token is expected in three places: the repository's chat push token, Smooch, and
        // Leanplum.
        service.onNewToken("fcm-token-2")

        val handed = LeanplumPushFirebaseMessagingService.getReceivedMessages().map { JSONObject(it.data["_lpx"]!!).getString("URL") }
        // The scheme is read from resources, so the expected URL follows whatever app scheme the
        // build defines.
        val scheme = service.getString(com.ridewithvia.lou.saintlouis.R.string.string_app_scheme)
        assertEquals(
            listOf(
                "https://ridewithvia.example/offer?app_launch_from_push_notification=true",
                "$scheme://default?app_launch_from_push_notification=true",
            ),
            handed,
        )
        assertEquals(listOf(mapOf("smoochNotification" to "true", "text" to "Hi")), FcmService.getReceivedPushes())
        assertEquals("fcm-token-2", RepositoriesContainer.getInstance().credentialsRepository.sunshineChatPushToken)
        assertEquals("fcm-token-2", Smooch.getFirebaseCloudMessagingToken())
        assertEquals("fcm-token-2", LeanplumPushFirebaseMessagingService.getLastToken())
    }

    private fun startApp() {
        // The backend is started before the splash, so the requests the app makes at launch get
        // answers.
        RiderBackend.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        // The splash finishes once it has started the next activity.
        idleUntil { splash.isFinishing }
        // The map is built from the exact intent the splash started, extras included.
        Robolectric.buildActivity(MapActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        // The state is compared by class simple name; the wait ends once the trip state machine
        // has left MapLoadingState.
        idleUntil { TripStateMachine.getInstance().state.javaClass.simpleName != "MapLoadingState" }
    }
}
