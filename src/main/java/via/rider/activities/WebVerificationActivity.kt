package via.rider.activities

import android.view.View
import com.ridewithvia.lou.saintlouis.R

/**
 * Verification of the rider's details that the service asks for before booking.
 */
class WebVerificationActivity : ScreenActivity(R.string.screen_web_verification) {
    override fun createContent(): View = textContent(getString(R.string.screen_web_verification_text))
}
