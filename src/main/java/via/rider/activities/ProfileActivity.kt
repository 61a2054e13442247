/*
 * Profile screen: the title from screen_profile and one padded line of profile text.
 */
package via.rider.activities

import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * The rider's profile.
 */
class ProfileActivity : ScreenActivity(R.string.screen_profile) {
    override fun createContent(): View = textContent(getString(R.string.screen_profile_text))
}
