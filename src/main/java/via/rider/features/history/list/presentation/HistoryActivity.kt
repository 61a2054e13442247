package via.rider.features.history.list.presentation

import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity

/**
 * The rider's past rides.
 */
class HistoryActivity : ScreenActivity(R.string.screen_history) {
    override fun createContent(): View = textContent(getString(R.string.screen_history_empty))
}
