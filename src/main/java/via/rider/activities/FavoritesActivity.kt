/*
 * Shows a titled favorites screen whose only content is its empty-list text.
 */
package via.rider.activities

import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * The rider's favorite addresses.
 */
class FavoritesActivity : ScreenActivity(R.string.screen_favorites) {
    override fun createContent(): View = textContent(getString(R.string.screen_favorites_empty))
}
