/*
 * Opens the tickets web page given in Params, which arrive whole as one Serializable extra.
 * createContent sets the title when one is given, then loads the URL in a WebView. Before the
 * first load and before each navigation, JavaScript is switched on or off by isJavaScriptAllowed
 * for the target host. A missing Params or URL leaves an empty WebView.
 */
package via.rider.activities.tickets

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.ScreenActivity
import via.rider.analytics.enums.AccessFromScreenEnum
import java.io.Serializable

/**
 * The web tickets page. JavaScript runs only on the page's own host and the allowed domains.
 */
class RemoteTicketsActivity : ScreenActivity(R.string.screen_tickets) {

    data class Params @JvmOverloads constructor(
        val title: String?,
        val url: String?,
        val javaScriptAllowedDomains: List<String>?,
        val accessFrom: AccessFromScreenEnum,
        val ticketsConfig: Serializable?,
        val requestId: String? = null,
        val proposalId: String? = null,
        val proposalUuid: String? = null
    ) : Serializable

    /**
     * Lazy and nullable: a missing extra, or one of another type, gives null, and every use of
     * params copes with that.
     */
    private val params: Params? by lazy {
        @Suppress("DEPRECATION")
        intent.getSerializableExtra(EXTRA_PARAMS) as? Params
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun createContent(): View {
        params?.title?.takeIf { it.isNotEmpty() }?.let { title = it }
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                view.settings.javaScriptEnabled = isJavaScriptAllowed(request.url)
                // Returning false lets the WebView load the page itself, after JavaScript has been
                // set for its host.
                return false
            }
        }
        params?.url?.let { url ->
            webView.settings.javaScriptEnabled = isJavaScriptAllowed(Uri.parse(url))
            webView.loadUrl(url)
        }
        return webView
    }

    private fun isJavaScriptAllowed(uri: Uri): Boolean {
        // A URL with no host gets no JavaScript.
        val host = uri.host ?: return false
        val pageHost = params?.url?.let { Uri.parse(it).host }
        // A domain matches exactly or at a dot boundary. With the domain example.com,
        // pay.example.com passes but badexample.com does not.
        return host == pageHost || params?.javaScriptAllowedDomains.orEmpty()
            .any { domain -> host == domain || host.endsWith(".$domain") }
    }

    companion object {
        private const val EXTRA_PARAMS = "via.rider.activities.tickets.RemoteTicketsActivity.EXTRA_PARAMS"

        @JvmStatic
        fun newIntent(context: Context, params: Params): Intent =
            Intent(context, RemoteTicketsActivity::class.java).putExtra(EXTRA_PARAMS, params)
    }
}
