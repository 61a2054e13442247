/*
 * Two Robolectric tests cover the provider settings and the history logos. The first starts the
 * map at the proposals step and polls until the settings repository holds a cached config. It then
 * checks the two settings requests, the order of the option ids and the copy of the config in
 * shared preferences. Next it opens the ride history before and after a finished booking. The
 * second starts the backend itself with saved credentials, refreshes the settings and asks the
 * history-logo use case for the drawable and url of several payment events. The controller field
 * is shared only so the teardown can close whatever activity a test started.
 */
package via.rider.features.flexity_reader

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import via.backend.RiderBackend
import via.rider.AppContainer
import via.rider.PlayServicesShadow
import via.rider.activities.MapActivity
import via.rider.bookRide
import via.rider.drainRequests
import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.features.history.GetHistoryEventLogoInfoUseCase
import via.rider.features.history.list.presentation.HistoryActivity
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.history.PaymentEvent
import via.rider.frontend.entity.history.PaymentEventType
import via.rider.frontend.entity.history.RideHistoryDetails
import via.rider.frontend.entity.ride.RideStatus
import via.rider.heartBeat
import via.rider.model.NavigationDrawerItem
import via.rider.repository.CredentialsRepository
import via.rider.runUntil
import via.rider.startAtProposals
import com.ridewithvia.lou.saintlouis.R

/**
 * The app's start fetches the provider settings and caches them; the side menu's history lists the rider's
 * payment events, each with the logo chosen for it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class FlexityReaderSettingsTest {
    /**
     * Null until a test starts the map; the second test never sets it, which the safe calls in the
     * teardown allow.
     */
    private var controller: ActivityController<MapActivity>? = null

    @After
    fun close() {
        // Runs the remaining lifecycle steps in order, so the map activity is destroyed before the
        // next test starts.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Gives null both when nothing is cached yet and when reading the cache throws, so it can be
     * polled as a plain condition.
     */
    private fun cachedConfig() = runCatching { runBlocking { AppContainer.getInstance().flexityReaderConfigRepository.getCachedConfig() } }.getOrNull()

    @Test
    fun settingsAreFetchedAtTheStartAndTheHistoryShowsEachRideWithItsLogo() {
        controller = startAtProposals(23)
        val map = controller!!.get()
        // The settings are cached after the start without the test waiting for them, so requests
        // are drained only once the cache exists; draining earlier could miss the two settings
        // calls.
        runUntil { cachedConfig() != null }
        val requests = drainRequests()
        // containsAll ignores order and other requests; the whole request list becomes the failure
        // message.
        assertTrue(requests.toString(), requests.containsAll(listOf("/flexity-reader/v1/rider/settings/basic", "/flexity-reader/v1/rider/settings/advanced")))
        val options = cachedConfig()!!.flexityReaderConfigAuthenticated.proposalOptions
        assertEquals(listOf("via", "via_private", "taxi"), options.map { it.proposalOptionsId })
        val stored = map.getSharedPreferences("via.rider.repository", Context.MODE_PRIVATE)
            .getString("via.rider.repository.RIDER_FLEXITY_READER_CONFIGURATION_KEY", null)
        // The stored value is one string holding the whole config, so finding the external
        // option's logo url in it shows the cache reached preferences; single requires exactly one
        // external option.
        assertTrue(stored, stored!!.contains(options.single { it.attributionCategory == "external" }.proposalOptionsLogoUrl!!))

        // no ride yet: the empty text
        val none = openHistory(map)
        // With no payment events the rows hold just one text child, the empty-history message.
        assertEquals(map.getString(R.string.screen_history_empty), (none.getChildAt(0) as TextView).text.toString())

        // a shared ride, to its end
        bookRide(controller!!, RideStatus.FINISHED)
        // Busy-polls the heartbeat until it stops reporting a current ride, so history is opened
        // only after the finished ride is closed.
        while (heartBeat().currentRideDetails != null) Unit
        val rows = openHistory(map)
        assertTrue("/ops/rider/payment/history" in drainRequests())
        assertEquals(1, rows.childCount)
        // createdFromResId tells which drawable the first row's image came from; a plain finished
        // ride gets the ride icon.
        assertEquals(R.drawable.ic_history_ride, shadowOf((rows.getChildAt(0) as ImageView).drawable).createdFromResId)
    }

    /** Opens the side menu's history and returns its rows (under the toolbar, in the scroll view) once they are shown. */
    private fun openHistory(map: MapActivity): LinearLayout {
        // Selects the drawer item as a click on the menu would; the history screen itself opens by
        // intent.
        map.onNavigationItemSelected(NavigationDrawerItem.RIDE_HISTORY, null)
        shadowOf(Looper.getMainLooper()).idle()
        // Pulls started intents in order until the history one; if the sequence runs out first,
        // first throws.
        val opened = generateSequence { shadowOf(map).nextStartedActivity }.first { it.component?.className == HistoryActivity::class.java.name }
        val history = Robolectric.buildActivity(HistoryActivity::class.java, opened).setup().get()
        // The content root is expected to hold the toolbar at index 0 and the scroll view at index
        // 1, whose only child is the rows list.
        val screen = history.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val rows = (screen.getChildAt(1) as ScrollView).getChildAt(0) as LinearLayout
        // Rows arrive after the history request returns, so the caller gets them only once at
        // least one is shown.
        runUntil { rows.childCount > 0 }
        return rows
    }

    @Test
    fun historyLogoFollowsTheEventAndTheProviderOption() {
        // Starts the backend and stores rider 11's credentials without any activity, so the
        // settings refresh below is made as that rider.
        RiderBackend.start()
        CredentialsRepository(RuntimeEnvironment.getApplication()).saveCredentials(WhoAmI(11, "token"))
        val settings = AppContainer.getInstance().flexityReaderConfigRepository
        // Blocks until the settings are fetched and cached, because the proposal option use case
        // reads the cached options.
        runBlocking { settings.refreshAndGetConfig() }
        val logos = GetHistoryEventLogoInfoUseCase(GetProposalOptionUseCase(settings))
        // Returns only the resource id; each flag stays null unless given.
        fun logo(type: PaymentEventType, postRide: Boolean? = null, waived: Boolean? = null, failed: Boolean? = null) =
            logos.getHistoryEventLogoInfo(PaymentEvent(type, postRide, waived, failed)).resourceId
        // Post-ride, waived and not failed picks the waived icon, ahead of the recharge case
        // below.
        assertEquals(R.drawable.ic_history_waived_ride, logo(PaymentEventType.RIDE, postRide = true, waived = true, failed = false))
        // Same event with waived left null and failed false gives the recharge icon.
        assertEquals(R.drawable.ic_history_recharge, logo(PaymentEventType.RIDE, postRide = true, failed = false))
        // With failed also null the event falls back to the plain ride icon.
        assertEquals(R.drawable.ic_history_ride, logo(PaymentEventType.RIDE, postRide = true))
        assertEquals(R.drawable.ic_history_ride_cancelled, logo(PaymentEventType.RIDE_CANCEL))
        // the partner's external option gives its logo's url, with the event's own logo beside it
        val partner = logos.getHistoryEventLogoInfo(PaymentEvent(PaymentEventType.RIDE_CANCEL, rideHistoryDetails = RideHistoryDetails("taxi")))
        assertTrue(partner.url!!.endsWith("/partner/logo.png"))
        assertEquals(R.drawable.ic_history_ride_cancelled, partner.resourceId)
        // an option id that the cached settings don't know keeps the local logo and no url
        val unknown = logos.getHistoryEventLogoInfo(PaymentEvent(PaymentEventType.REFUND, rideHistoryDetails = RideHistoryDetails("nope")))
        assertEquals(null, unknown.url)
        assertEquals(R.drawable.ic_history_refund_credit, unknown.resourceId)
    }
}
