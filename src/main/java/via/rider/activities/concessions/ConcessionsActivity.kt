/*
 * Concessions screen. The title comes from the menu item's label when one is passed. The text
 * depends on whether wheelchair-accessible vehicle info was passed.
 */
package via.rider.activities.concessions

import android.content.Context
import android.content.Intent
import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity
import via.rider.frontend.entity.rider.WavInfo

/**
 * The rider's concessions (e.g. a wheelchair-accessible vehicle), titled with the menu item's label.
 */
class ConcessionsActivity : ScreenActivity(R.string.screen_concessions) {

    /**
     * Runs inside ScreenActivity.onCreate, after its toolbar has been built.
     */
    override fun createContent(): View {
        // A null or empty title extra keeps the activity's title as it was.
        intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotEmpty() }?.let { title = it }
        // as? turns a missing extra, or one of another type, into null, so the empty text shows
        // instead of a crash.
        val wavInfo = intent.getSerializableExtra(EXTRA_WAV_INFO) as? WavInfo
        return textContent(getString(if (wavInfo != null) R.string.screen_concessions_wav else R.string.screen_concessions_empty))
    }

    companion object {
        private const val EXTRA_WAV_INFO = "via.rider.activities.concessions.ConcessionsActivity.EXTRA_WAV_INFO"
        private const val EXTRA_SOURCE = "via.rider.activities.concessions.ConcessionsActivity.EXTRA_SOURCE"
        private const val EXTRA_TITLE = "via.rider.activities.concessions.ConcessionsActivity.EXTRA_TITLE"

        /**
         * JvmStatic lets Java callers use ConcessionsActivity.newIntent; wavInfo may be null and
         * goes in as a null extra.
         */
        @JvmStatic
        fun newIntent(context: Context, wavInfo: WavInfo?, source: String, title: String): Intent =
            Intent(context, ConcessionsActivity::class.java)
                .putExtra(EXTRA_WAV_INFO, wavInfo)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_TITLE, title)
    }
}
