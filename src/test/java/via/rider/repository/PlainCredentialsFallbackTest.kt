/*
 * Saves credentials through a CredentialsRepository with no test keystore installed. It then reads
 * the raw preference files and a second repository. The rider id should be in plain JSON, the
 * encrypted file should stay empty, and the second repository should still read the rider back.
 */
package via.rider.repository

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import via.rider.frontend.entity.auth.WhoAmI

/** Without a keystore the encrypted store cannot be made, and the credentials stay in the plain file. */
@RunWith(RobolectricTestRunner::class)
class PlainCredentialsFallbackTest {
    @Test
    fun withoutAKeystoreTheCredentialsStayInThePlainFile() {
        val app = RuntimeEnvironment.getApplication()
        CredentialsRepository(app).saveCredentials(WhoAmI(51, "token"))
        val plain = app.getSharedPreferences("via.rider.repository.CredentialsRepository", Context.MODE_PRIVATE)
        // The credentials are stored as JSON text, so the raw string holds "id":51.
        assertTrue(plain.getString("credentials", null)!!.contains("\"id\":51"))
        assertTrue(app.getSharedPreferences("via.rider.repository.CredentialsRepository_encrypted", Context.MODE_PRIVATE).all.isEmpty())
        // A second repository reads the id from the plain file, not from the instance that saved
        // it.
        assertEquals(51L, CredentialsRepository(app).riderId)
    }
}
