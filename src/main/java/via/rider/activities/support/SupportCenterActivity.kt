/*
 * Help center screen whose views are built in code; it returns 0 for the layout and toolbar ids.
 * onCreate creates a SupportActionsController with this activity as both context and
 * SupportCallbacks. It then adds a plain text row, a row that opens the configured help centre
 * URL, a row that starts the support chat, and a spinner. The controller reports loading through
 * showLoading, which shows or hides that spinner.
 */
package via.rider.activities.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.BaseViaRiderActivity
import via.rider.controllers.SupportActionsController
import via.rider.interfaces.SupportCallbacks

/**
 * The help center: the city's help centre and its support chat, each opened through
 * [SupportActionsController]. [SOURCE] tells where it was opened from.
 */
class SupportCenterActivity : BaseViaRiderActivity(), SupportCallbacks {

    /**
     * Set in onCreate; row taps and showLoading rely on it being ready.
     */
    private lateinit var supportActionsController: SupportActionsController
    private lateinit var progress: ProgressBar

    override fun getLayoutResId(): Int = 0

    override fun getToolbarId(): Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.screen_support_center)
        supportActionsController = SupportActionsController(this, this)
        // Stays hidden until the controller asks for loading.
        progress = ProgressBar(this).apply { visibility = View.GONE }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // With a null click no listener is set, so this row is text only.
            addView(row(R.string.screen_support_center_text, null))
            addView(row(R.string.screen_support_center) {
                // The help centre URL is read at tap time, so it follows the configuration current
                // then.
                supportActionsController.openSupportCenter(localRiderConfigurationRepository.getHelpCenterUrl(), null)
            })
            addView(row(R.string.contact_us) { supportActionsController.initChat() })
            addView(progress)
        })
    }

    private fun row(@StringRes text: Int, onClick: (() -> Unit)?) = TextView(this).apply {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        setText(text)
        // The listener is set only when a click handler is given.
        onClick?.let { setOnClickListener { it() } }
    }

    override fun showLoading(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Nothing more happens once the support centre has opened.
     */
    override fun onSupportCenterOpened() = Unit

    companion object {
        /**
         * Public key under which createIntent stores the source.
         */
        const val SOURCE = "via.rider.activities.support.SupportCenterActivity.SOURCE"

        @JvmStatic
        fun createIntent(context: Context, source: String): Intent =
            Intent(context, SupportCenterActivity::class.java).putExtra(SOURCE, source)
    }
}
