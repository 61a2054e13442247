package via.rider.features.flexity_reader

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import via.backend.RiderBackend
import via.rider.AppContainer
import via.rider.features.flexity_reader.networking.FlexityReaderApi
import via.rider.features.flexity_reader.usecase.GetProposalOptionUseCase
import via.rider.features.history.GetHistoryEventLogoInfoUseCase
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.history.PaymentEvent
import via.rider.frontend.entity.history.PaymentEventType
import via.rider.frontend.entity.history.RideHistoryDetails
import via.rider.repository.CredentialsRepository
import com.ridewithvia.lou.saintlouis.R

@RunWith(RobolectricTestRunner::class)
class FlexityReaderSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val credentials = CredentialsRepository(app)

    @Before
    fun startBackend() {
        RiderBackend.start()
    }

    private fun repository() = FlexityReaderConfigRepository(
        app.getSharedPreferences("flexity-test", Context.MODE_PRIVATE),
        credentials,
        Gson(),
        AppContainer.getInstance().retrofit.create(FlexityReaderApi::class.java),
    )

    @Test
    fun settingsAreFetchedCachedAndReadBackFromPreferences() = runBlocking {
        credentials.saveCredentials(WhoAmI(11, "token"))
        val result = repository().refreshAndGetConfig()
        assertTrue("got $result", result is FlexityReaderConfigResult.Success)
        val fetched = (result as FlexityReaderConfigResult.Success).config
        assertTrue(fetched.flexityReaderConfigAuthenticated.proposalOptions.isNotEmpty())

        // a new repository has nothing in memory: it reads what the refresh stored
        val cached = repository().getCachedConfig()
        assertEquals(fetched, cached)
        assertEquals("Private", GetProposalOptionUseCase(repository()).getProposalOption("via_private")?.name)
    }

    @Test
    fun signedOutRiderGetsOnlyTheBasicSettings() = runBlocking {
        credentials.clearCredentials()
        val result = repository().refreshAndGetConfig() as FlexityReaderConfigResult.Success
        assertEquals(FlexityReaderConfigAuthenticated.EMPTY, result.config.flexityReaderConfigAuthenticated)
    }

    @Test
    fun historyLogoFollowsTheEventAndTheProviderOption() {
        val logos = GetHistoryEventLogoInfoUseCase(GetProposalOptionUseCase(repository()))
        fun logo(type: PaymentEventType, postRide: Boolean? = null, waived: Boolean? = null, failed: Boolean? = null) =
            logos.getHistoryEventLogoInfo(PaymentEvent(type, postRide, waived, failed)).resourceId
        assertEquals(R.drawable.ic_history_waived_ride, logo(PaymentEventType.RIDE, postRide = true, waived = true, failed = false))
        assertEquals(R.drawable.ic_history_recharge, logo(PaymentEventType.RIDE, postRide = true, failed = false))
        assertEquals(R.drawable.ic_history_ride, logo(PaymentEventType.RIDE, postRide = true))
        assertEquals(R.drawable.ic_history_ride_cancelled, logo(PaymentEventType.RIDE_CANCEL))
        // an option id that no cached config knows keeps the local logo and no url
        val unknown = logos.getHistoryEventLogoInfo(PaymentEvent(PaymentEventType.REFUND, rideHistoryDetails = RideHistoryDetails("nope")))
        assertEquals(null, unknown.url)
        assertEquals(R.drawable.ic_history_refund_credit, unknown.resourceId)
    }
}
