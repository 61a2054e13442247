package via.rider.activities

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.ridewithvia.lou.saintlouis.R
import via.rider.PlayServicesShadow
import via.rider.components.ViaDialog
import via.rider.idleUntil
import via.rider.startHomeMap
import via.rider.model.NavigationDrawerItem
import via.rider.repository.ShareConfigurationRepository

/**
 * The side menu's Share opens the invite screen; its share buttons hand the city's share texts to
 * other apps and its follow buttons open the service's social pages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesShadow::class])
class ReferralShareTest {

    @Test
    fun shareAndFollowFromTheMenu() {
        val invite = openInviteScreen()
        val message = ShareConfigurationRepository(invite).getSharingResponse()!!.shareContent!!.shareMessage!!
        assertTrue(message.contains("use code RIDE"))

        // The system share sheet gets the city's share message.
        invite.findViewById<View>(R.id.ivShareGeneral)!!.performClick()
        val chooser = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT))

        // Email: the server's subject and body to a mailto: address.
        invite.findViewById<View>(R.id.ivShareEmail)!!.performClick()
        val email = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("A free ride in"))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("RIDE"))

        // Facebook app not installed: its web page; installed: its page in the app.
        invite.findViewById<View>(R.id.ivFollowFacebook)!!.performClick()
        val web = shadowOf(invite).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.dataString!!, web.dataString!!.startsWith("https://www.facebook.com/ridewithvia"))
        shadowOf(invite.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        invite.findViewById<View>(R.id.ivFollowFacebook)!!.performClick()
        val app = shadowOf(invite).nextStartedActivity
        assertEquals("com.facebook.katana", app.`package`)
        assertTrue(app.dataString!!, app.dataString!!.startsWith("fb://page/ridewithvia"))

        invite.findViewById<View>(R.id.ivFollowInstagram)!!.performClick()
        assertTrue(shadowOf(invite).nextStartedActivity.dataString!!.startsWith("https://www.instagram.com/ridewithvia"))
    }

    @Test
    fun channelsWithoutTheirAppOrWithTheirOwnIntents() {
        val invite = openInviteScreen()
        val message = ShareConfigurationRepository(invite).getSharingResponse()!!.shareContent!!.shareMessage!!

        // WhatsApp missing: a message instead of an intent; installed: the message sent to its package.
        invite.findViewById<View>(R.id.ivShareWhatsapp)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // (Beside it, the screen's own location permission request may be among the started intents.)
        assertTrue(generateSequence { shadowOf(invite).nextStartedActivity }.none { it.action == Intent.ACTION_SEND })
        val dialog = ShadowDialog.getLatestDialog() as ViaDialog
        assertEquals(invite.getString(R.string.whatsapp_sharing_exception), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()
        shadowOf(invite.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        invite.findViewById<View>(R.id.ivShareWhatsapp)!!.performClick()
        val whatsapp = shadowOf(invite).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals(message, whatsapp.getStringExtra(Intent.EXTRA_TEXT))

        // Twitter: the tweet composer with the message; SMS: a blank compose screen with it as the body.
        invite.findViewById<View>(R.id.ivShareTwitter)!!.performClick()
        assertEquals(message, shadowOf(invite).nextStartedActivity.data!!.getQueryParameter("text"))
        invite.findViewById<View>(R.id.ivShareSMS)!!.performClick()
        val sms = shadowOf(invite).nextStartedActivity
        assertEquals("smsto:", sms.dataString)
        assertEquals(message, sms.getStringExtra("sms_body"))
    }

    private fun openInviteScreen(): SpreadTheLoveActivity {
        // A signed-in rider: the city sync at the map's start fetches the share configuration.
        val map = startHomeMap(31).get()
        idleUntil { ShareConfigurationRepository(map).getSharingResponse() != null }

        map.onNavigationItemSelected(NavigationDrawerItem.SHARE, null)
        val started = generateSequence { shadowOf(map).nextStartedActivity }
            .first { it.component?.className == SpreadTheLoveActivity::class.java.name }
        val invite = Robolectric.buildActivity(SpreadTheLoveActivity::class.java, started).setup().get()
        // The screen's own start may ask for the location permission: drop that request.
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(invite).nextStartedActivity }.count()
        return invite
    }
}
