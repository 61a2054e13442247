/*
 * Shows the rider's active pass, its auto-renew switch and an optional line about buying the next
 * pass, with all views built in code. Setters store state first and redraw through updateView only
 * while views exist, since every view reference is null before onCreateView and after
 * onDestroyView. The switch listener is attached only inside setAutoRenew, and programmatic
 * changes are made while it is detached, so only the rider's taps reach onAutoRenewToggled and the
 * activity.
 */
package via.rider.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.purchase.BuySubscriptionInfo
import via.rider.frontend.entity.purchase.Subscription
import via.rider.interfaces.ActiveSubscriptionListener

/**
 * The rider's active pass with its auto-renew switch, and the prompt to buy the next one. The
 * switch reports only the rider's own toggles to the activity.
 */
class ActiveSubscriptionFragment : Fragment() {
    private var subscription: Subscription? = null
    private var buySubscriptionInfo: BuySubscriptionInfo? = null
    private var autoRenew = false
    private var titleView: TextView? = null
    private var termsView: TextView? = null
    private var buyInfoView: TextView? = null
    private var autoRenewSwitch: SwitchCompat? = null

    /**
     * Stores the pass without redrawing; it shows on the next updateView, refresh or view
     * creation.
     */
    fun setSubscription(subscription: Subscription?) {
        this.subscription = subscription
    }

    fun setBuySubscriptionInfo(buySubscriptionInfo: BuySubscriptionInfo?) {
        this.buySubscriptionInfo = buySubscriptionInfo
        updateView()
    }

    fun setAutoRenew(autoRenew: Boolean) {
        this.autoRenew = autoRenew
        autoRenewSwitch?.let { switch ->
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = autoRenew
            switch.setOnCheckedChangeListener { _, checked -> onAutoRenewToggled(checked) }
        }
    }

    fun isAutoRenewChecked(): Boolean = autoRenew

    fun refresh() {
        updateView()
    }

    fun updateView() {
        titleView?.text = subscription?.title
        termsView?.text = subscription?.termsStr
        val info = buySubscriptionInfo
        buyInfoView?.visibility = if (info == null) View.GONE else View.VISIBLE
        // Title and description go on separate lines with nulls dropped, so a title "Monthly" with
        // no description gives just "Monthly".
        buyInfoView?.text = listOfNotNull(info?.title, info?.description).joinToString("\n")
        // Re-syncs the switch and, on the first draw, attaches its listener.
        setAutoRenew(autoRenew)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16 dp in pixels, e.g. 32 at density 2.0.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        titleView = TextView(context).also { content.addView(it) }
        termsView = TextView(context).also { content.addView(it) }
        autoRenewSwitch = SwitchCompat(context).apply { setText(R.string.viapass_auto_renew) }.also { content.addView(it) }
        buyInfoView = TextView(context).also { content.addView(it) }
        updateView()
        return content
    }

    override fun onDestroyView() {
        titleView = null
        termsView = null
        buyInfoView = null
        autoRenewSwitch = null
        super.onDestroyView()
    }

    private fun onAutoRenewToggled(checked: Boolean) {
        // Recorded before notifying, so isAutoRenewChecked already returns the new value if the
        // activity reads it.
        autoRenew = checked
        (activity as? ActiveSubscriptionListener)?.onAutoRenewClicked()
    }
}
