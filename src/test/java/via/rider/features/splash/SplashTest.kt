/*
 * Runs the splash activity for a signed-out rider and for a signed-in rider and checks where it
 * hands off. Each test sets credentials before building the activity. It then idles until the
 * splash is finishing and reads the intent it started. The signed-out path must still save the app
 * configuration and must start the map without the initial heartbeat extra. The signed-in path
 * must include that extra.
 */
package via.rider.features.splash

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
import via.backend.RiderBackend
import via.rider.frontend.entity.auth.WhoAmI
import via.rider.idleUntil
import via.rider.repository.CredentialsRepository
import via.rider.repository.LocalRiderConfigurationRepository

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // Started before each test, so the splash's requests get answers.
        RiderBackend.start()
    }

    @Test
    fun signedOutRiderGetsTheConfigurationAndReachesTheMap() {
        // Clears any credentials left by another test, so the splash sees a signed-out rider.
        CredentialsRepository(app).clearCredentials()
        val splash = Robolectric.buildActivity(SplashActivityKt::class.java).setup().get()

        // The started intent is read only once the splash is finishing, after it has handed off.
        idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals("via.rider.activities.MapActivity", next.component!!.className)
        // Without credentials there is no heartbeat to pass on to the map.
        assertFalse(next.hasExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT"))
        assertNotNull(LocalRiderConfigurationRepository.getInstance(app).getAppConfigurationMap())
    }

    @Test
    fun signedInRiderReachesTheMapWithTheFirstHeartbeat() {
        // Saved before the activity is built, so the splash starts as rider 21.
        CredentialsRepository(app).saveCredentials(WhoAmI(21, "token"))
        val splash = Robolectric.buildActivity(SplashActivityKt::class.java).setup().get()

        idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals("via.rider.activities.MapActivity", next.component!!.className)
        assertTrue(next.hasExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT"))
    }
}
