/*
 * Promo codes screen: its title and a single padded line showing the empty promo codes text.
 */
package via.rider.activities

import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * The rider's promo codes.
 */
class PromoCodesActivity : ScreenActivity(R.string.screen_promo_codes) {
    override fun createContent(): View = textContent(getString(R.string.screen_promo_codes_empty))
}
