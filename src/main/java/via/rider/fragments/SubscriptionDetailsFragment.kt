/*
 * Shows one pass from the details response, with a terms row and a buy button, built in code
 * inside a scroll view. The activity drives it through showLoading, setDetails and
 * setPersonaSwitched, each of which stores state and redraws through updateView. The view
 * references are null before onCreateView and after onDestroyView, so calls made then only store
 * state. Taps on the buy button and the terms row go to the activity if it implements
 * SubscriptionDetailsListener.
 */
package via.rider.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.response.GetExtendedSubscriptionDetailsResponse
import via.rider.interfaces.SubscriptionDetailsListener

/**
 * One pass in full, with its terms link and the buy button. The button asks the activity to buy;
 * the activity decides whether the profile may.
 */
class SubscriptionDetailsFragment : Fragment() {
    private var details: GetExtendedSubscriptionDetailsResponse? = null
    private var analyticsParams: Map<String, String> = emptyMap()
    private var loading = false
    private var switchingPersona = false
    private var titleView: TextView? = null
    private var detailsView: TextView? = null
    private var termsView: TextView? = null
    private var buyButton: Button? = null

    /**
     * Called false before the profile switcher opens and true once a profile is chosen; the buy
     * button is held until then.
     */
    fun setPersonaSwitched(personaSwitched: Boolean) {
        // Stored inverted: false from the caller marks a switch in progress.
        switchingPersona = !personaSwitched
        updateView()
    }

    fun showLoading() {
        loading = true
        // Dropping the old details keeps a previous pass from being shown or bought while the new
        // one loads.
        details = null
        updateView()
    }

    fun setDetails(details: GetExtendedSubscriptionDetailsResponse, analyticsParams: Map<String, String>) {
        this.details = details
        this.analyticsParams = analyticsParams
        loading = false
        updateView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        titleView = TextView(context).also { content.addView(it) }
        detailsView = TextView(context).also { content.addView(it) }
        termsView = TextView(context).apply {
            setText(R.string.viapass_terms)
            setOnClickListener { onTermsClicked() }
        }.also { content.addView(it) }
        buyButton = Button(context).apply {
            setText(R.string.viapass_buy)
            setOnClickListener { onBuyClicked() }
        }.also { content.addView(it) }
        updateView()
        return ScrollView(context).apply { addView(content) }
    }

    override fun onDestroyView() {
        titleView = null
        detailsView = null
        termsView = null
        buyButton = null
        super.onDestroyView()
    }

    private fun updateView() {
        val subscription = details?.subscription
        // While loading, the title shows the loading text; otherwise it shows the pass title, or
        // nothing when there are no details.
        titleView?.text = if (loading) getString(R.string.viapass_details_loading) else subscription?.title
        detailsView?.text = details?.details
        // Hidden when the link is null or empty, which matches onTermsClicked doing nothing
        // without a link.
        termsView?.visibility = if (subscription?.termsLink.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Enabled only when all three conditions hold; for example, details loaded with an id but
        // a pending setPersonaSwitched(false) keep it disabled.
        buyButton?.isEnabled = !loading && !switchingPersona && subscription?.id != null
    }

    private fun onBuyClicked() {
        (activity as? SubscriptionDetailsListener)?.onPurchaseClicked(details?.subscription?.id)
    }

    private fun onTermsClicked() {
        // Without details or a terms link the tap does nothing; the title passed on falls back
        // from termsStr to the pass title, then to an empty string.
        val subscription = details?.subscription ?: return
        val termsLink = subscription.termsLink ?: return
        (activity as? SubscriptionDetailsListener)?.onTermsLinkClicked(termsLink, subscription.termsStr ?: subscription.title.orEmpty())
    }
}
