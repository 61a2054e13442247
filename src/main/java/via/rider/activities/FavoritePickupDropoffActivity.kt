package via.rider.activities

import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * Sets a favorite address (home or work). The suggestions bar opens it for a favorite that has
 * no address yet.
 */
class FavoritePickupDropoffActivity : ScreenActivity(R.string.screen_favorite_address) {
    override fun createContent(): View = textContent(getString(R.string.screen_favorite_address_text))
}
