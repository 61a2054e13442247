package via.rider.activities

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import via.backend.RiderBackend
import via.rider.account.data_manager.AccountManager
import via.rider.features.splash.SplashActivityKt
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.frontend.entity.location.ViaLatLng
import via.rider.idleUntil
import via.rider.interfaces.CityLoadedListener
import via.rider.repository.CredentialsRepository

/**
 * Job 24: a city answer starts the city sync, whose configuration, toggles, service areas, account
 * and share configuration are fetched and stored.
 */
@RunWith(RobolectricTestRunner::class)
class CitySyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val paths = mutableListOf<String>()

    @Before
    fun startBackend() {
        RiderBackend.start()
        CredentialsRepository(app).saveCredentials(WhoAmI(31, "token"))
        // the phone is online
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    private fun served(): List<String> {
        while (true) paths += (RiderBackend.takeRequest() ?: break).requestUrl!!.encodedPath
        return paths
    }

    @Test
    fun newCitySyncsEverythingAndTheSameCityOnlyTheConfiguration() {
        val activity: BaseViaRiderActivity = Robolectric.buildActivity(SplashActivityKt::class.java).setup().get()
        idleUntil { activity.isFinishing }
        served()
        paths.clear()

        var loaded: Boolean? = null
        val listener = CityLoadedListener { loaded = it }
        val stLouis = ViaLatLng(38.627, -90.1994)
        activity.requestCityIfConnected(stLouis, listener, null, false, 10_000, null)
        idleUntil {
            served().containsAll(listOf("/ops/rider/city/get", "/ops/rider/feature_toggles/get", "/account/rider/configuration",
                "/service_areas/get", "/account/rider/get", "/ops/rider/share_configurations/get")) &&
                activity.shareConfigurationRepository.getSharingResponse() != null && AccountManager.get().data.value != null
        }
        assertEquals(true, loaded)
        assertNotNull(activity.cityInfo)
        assertNotNull(activity.riderConfigurationRepository.getAppConfigurationMap())
        assertTrue(activity.localFeatureToggleRepository.isPlusOneTypesEnabled)
        assertEquals("RIDEV", activity.shareConfigurationRepository.getSharingResponse()!!.promoCode)

        // the same city again: only the rider configuration is fetched
        paths.clear()
        activity.requestCityIfConnected(stLouis, listener, null, false, 10_000, null)
        idleUntil { served().contains("/account/rider/configuration") }
        Thread.sleep(300)
        assertFalse(served().contains("/account/rider/get"))
        assertFalse(paths.contains("/ops/rider/feature_toggles/get"))
    }
}
