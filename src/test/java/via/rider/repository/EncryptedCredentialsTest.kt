package via.rider.repository

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/**
 * The rider's credentials, kept in plain preferences by an earlier version, move into the encrypted
 * store when the app starts, once; later plain values are not migrated again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class EncryptedCredentialsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plain = app.getSharedPreferences("via.rider.repository.CredentialsRepository", Context.MODE_PRIVATE)
    private val encryptedFile = app.getSharedPreferences("via.rider.repository.CredentialsRepository_encrypted", Context.MODE_PRIVATE)

    @Test
    fun plainCredentialsMoveIntoTheEncryptedStoreOnce() {
        TestKeyStore.install()
        RiderBackend.start()
        plain.edit().putString("credentials", """{"id":41,"auth_token":"token"}""").putBoolean("welcome_message_shown", true).commit()

        // The app starts with the rider signed in: the splash hands the first heartbeat to the map.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()
        idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MapActivity::class.java.name, next.component!!.className)
        assertTrue(next.hasExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT"))

        // The plain file is emptied; the encrypted one holds the values under encrypted names.
        assertTrue(plain.all.toString(), plain.all.isEmpty())
        val stored = encryptedFile.all
        assertTrue(stored.isNotEmpty())
        assertFalse(stored.keys.any { it == "credentials" || it == "welcome_message_shown" })
        assertFalse(stored.values.any { it.toString().contains("token") })
        val repository = CredentialsRepository(app)
        assertEquals(41L, repository.riderId)
        assertTrue(repository.isWelcomeMessageShown)

        // A second start finds the store migrated: a plain value written since stays where it is.
        plain.edit().putString("credentials", """{"id":99,"auth_token":"other"}""").commit()
        assertEquals(41L, CredentialsRepository(app).riderId)
        assertTrue(plain.contains("credentials"))
    }
}
