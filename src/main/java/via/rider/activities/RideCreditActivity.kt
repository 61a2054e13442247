package via.rider.activities

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * The rider's ride credit.
 */
class RideCreditActivity : ScreenActivity(R.string.screen_ride_credit) {
    override fun createContent(): View = textContent(getString(R.string.screen_ride_credit_text))

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, RideCreditActivity::class.java)
    }
}
