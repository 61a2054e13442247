package via.rider.activities.support

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity

/**
 * The help center. [SOURCE] tells where it was opened from.
 */
class SupportCenterActivity : ScreenActivity(R.string.screen_support_center) {

    override fun createContent(): View = textContent(getString(R.string.screen_support_center_text))

    companion object {
        const val SOURCE = "via.rider.activities.support.SupportCenterActivity.SOURCE"

        @JvmStatic
        fun createIntent(context: Context, source: String): Intent =
            Intent(context, SupportCenterActivity::class.java).putExtra(SOURCE, source)
    }
}
