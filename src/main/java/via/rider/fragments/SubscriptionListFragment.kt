/*
 * Lists the passes the rider can buy as one tappable text row each, inside a scroll view built in
 * code. setOptions stores a copy and redraws through showOptions, which does nothing until
 * onCreateView creates the list; onCreateView then draws the stored options.
 */
package via.rider.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import via.rider.frontend.entity.purchase.SubscriptionPurchaseOption
import via.rider.interfaces.SubscriptionListListener

/**
 * The passes the rider can buy, one row each; a tap hands the option and its position to the
 * activity.
 */
class SubscriptionListFragment : Fragment() {
    private var options: List<SubscriptionPurchaseOption> = emptyList()
    private var analyticsParams: Map<String, String> = emptyMap()
    private var list: LinearLayout? = null

    fun setOptions(options: Collection<SubscriptionPurchaseOption>, analyticsParams: Map<String, String>) {
        this.options = options.toList()
        this.analyticsParams = analyticsParams
        showOptions()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        showOptions()
        return ScrollView(context).apply { addView(list) }
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    private fun showOptions() {
        val list = list ?: return
        // Clearing first keeps repeated setOptions calls from stacking duplicate rows.
        list.removeAllViews()
        // The index passed on is the option's position in the stored list, e.g. 0 for the first
        // row.
        options.forEachIndexed { index, option ->
            list.addView(TextView(list.context).apply {
                text = option.optionExplanation
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                // Nothing happens if the activity does not implement SubscriptionListListener.
                setOnClickListener { (activity as? SubscriptionListListener)?.onPurchaseOptionSelected(option, index, false) }
            })
        }
    }
}
