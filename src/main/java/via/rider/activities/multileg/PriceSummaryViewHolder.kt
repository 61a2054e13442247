/*
 * Fills the footer row of the multi-leg list with a disclaimer and up to three price slots.
 * MultiLegAdapter calls bindPrices and setDisclaimer on each footer bind. bindPrices hides every
 * slot first, then shows one slot for each usable price by position, styling the first one as the
 * total.
 */
package via.rider.activities.multileg

import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.CustomTextView
import via.rider.databinding.PriceSummaryBinding
import via.rider.frontend.entity.directions.TripPrice
import via.rider.util.TextFormatUtils

/**
 * Reuses the parent's title view. The three slot layouts share the same child ids, which
 * bindPrices looks up inside each slot.
 */
class PriceSummaryViewHolder(binding: PriceSummaryBinding) : MultiLegAdapter.TitleViewHolder(binding) {
    private val totalPriceLayout = binding.llTotalPrice
    private val publicTransportLayout = binding.llPublicTransportPrice
    private val viaPriceLayout = binding.llViaPrice
    private val disclaimerView: TextView = binding.tvDisclaimer

    /**
     * Whether the disclaimer view is shown is left to TextFormatUtils.setTextOrHide.
     */
    fun setDisclaimer(disclaimer: String?) {
        TextFormatUtils.setTextOrHide(disclaimer, disclaimerView)
    }

    fun bindPrices(tripPrices: List<TripPrice>?) {
        val viewsList = listOf(
            totalPriceLayout.root,
            publicTransportLayout.root,
            viaPriceLayout.root
        )
        // Every slot starts hidden, so with no prices nothing shows. Slots past the list's end
        // stay hidden, e.g. two prices leave the VIA slot hidden.
        viewsList.forEach { it.visibility = View.GONE }
        if(tripPrices.isNullOrEmpty())
            return

        // Prices map to slots by index: 0 fills the total slot, 1 the public transport slot and 2
        // the VIA slot. The list is expected to hold no more than three entries.
        for((i, price) in tripPrices.withIndex()) {
            val layout = viewsList[i]
            // A price with no label or no value keeps its slot hidden but still uses up its index.
            // So [total, blank, VIA] shows the first and third slots.
            if (price.label.isNullOrEmpty() || price.price.isNullOrEmpty()) {
                layout.visibility = View.GONE
                continue
            }

            layout.visibility = View.VISIBLE
            val tvPriceTitle: TextView = layout.findViewById(R.id.tvPriceTitle)
            val tvPriceValue: CustomTextView = layout.findViewById(R.id.tvPriceSubtitle)
            val tvPriceDescription: CustomTextView = layout.findViewById(R.id.tvPriceDescription)

            tvPriceTitle.text = price.label
            tvPriceValue.text = price.price

            // Only the first price, the total, gets the total style and the bold typeface. The
            // others get the regular ones. Style is set on every bind because slots are reused.
            if(i == 0) {
                TextViewCompat.setTextAppearance(tvPriceValue, R.style.multi_leg_list_total_price_text_style)
                tvPriceValue.setTypefaceName(tvPriceValue.context.getString(R.string.typeface_bold))
            } else {
                TextViewCompat.setTextAppearance(tvPriceValue, R.style.multi_leg_list_price_text_style)
                tvPriceValue.setTypefaceName(tvPriceValue.context.getString(R.string.typeface_regular))
            }

            TextFormatUtils.setTextOrHide(price.description, tvPriceDescription)
        }
    }
}
