/*
 * Shows a single web page full screen, with the activity title and the page link both read from
 * extras written by createIntent.
 */
package via.rider.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows a legal text (terms of a pass, terms of use) from its web link.
 */
class LegalAgreementsWebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        // The WebViewClient keeps link taps inside this view instead of sending them to a browser.
        val webView = WebView(this).apply { webViewClient = WebViewClient() }
        setContentView(webView)
        // Without a link, the view stays blank.
        intent.getStringExtra(EXTRA_LINK)?.let { webView.loadUrl(it) }
    }

    companion object {
        /**
         * Kept private, so callers must build the intent through createIntent.
         */
        private const val EXTRA_TITLE = "via.rider.activities.LegalAgreementsWebViewActivity.EXTRA_TITLE"
        private const val EXTRA_LINK = "via.rider.activities.LegalAgreementsWebViewActivity.EXTRA_LINK"

        @JvmStatic
        fun createIntent(context: Context, title: String?, link: String?): Intent =
            Intent(context, LegalAgreementsWebViewActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_LINK, link)
    }
}
