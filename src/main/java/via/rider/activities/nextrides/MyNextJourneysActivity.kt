package via.rider.activities.nextrides

import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity

/**
 * The rider's scheduled rides.
 */
class MyNextJourneysActivity : ScreenActivity(R.string.screen_next_journeys) {
    override fun createContent(): View = textContent(getString(R.string.screen_next_journeys_empty))
}
