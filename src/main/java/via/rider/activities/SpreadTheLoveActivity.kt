package via.rider.activities

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * Invites friends with the rider's sharing promo code, when free rides are on.
 */
class SpreadTheLoveActivity : ScreenActivity(R.string.screen_spread_the_love) {

    override fun createContent(): View {
        val promoCode = intent.getStringExtra(EXTRA_PROMO_CODE)
        val text = if (intent.getBooleanExtra(EXTRA_FREE_RIDES_ENABLED, false) && !promoCode.isNullOrEmpty()) {
            getString(R.string.screen_spread_the_love_code, promoCode)
        } else {
            getString(R.string.screen_spread_the_love_text)
        }
        return textContent(text)
    }

    companion object {
        private const val EXTRA_PROMO_CODE = "via.rider.activities.SpreadTheLoveActivity.EXTRA_PROMO_CODE"
        private const val EXTRA_FREE_RIDES_ENABLED = "via.rider.activities.SpreadTheLoveActivity.EXTRA_FREE_RIDES_ENABLED"

        @JvmStatic
        fun createIntent(context: Context, sharingPromoCode: String?, freeRidesEnabled: Boolean): Intent =
            Intent(context, SpreadTheLoveActivity::class.java)
                .putExtra(EXTRA_PROMO_CODE, sharingPromoCode)
                .putExtra(EXTRA_FREE_RIDES_ENABLED, freeRidesEnabled)
    }
}
