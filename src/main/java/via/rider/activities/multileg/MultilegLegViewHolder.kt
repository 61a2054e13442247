/*
 * Binds one leg row of a multi-leg route list and exposes the row's views from a LegItemBinding,
 * so an adapter can set many of them directly; the price, line badge, arrow and time fields go
 * through the bind methods here. The time binders read the TimeAndZone timestamp and hide the
 * value view when it is missing. Pickup time also picks a style from the time's display type.
 * updateBottomMargin reads the current visibility of the price and horizontal divider views, so it
 * gives the right spacing only when called after bindPrice and after that divider's visibility is
 * set.
 */
package via.rider.activities.multileg

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.CustomTextView
import via.rider.databinding.LegItemBinding
import via.rider.frontend.entity.directions.TimeAndZone
import via.rider.frontend.entity.ride.TimeDisplayType
import via.rider.util.TextFormatUtils
import via.rider.util.TimeFormatter

class MultilegLegViewHolder(binding: LegItemBinding) : RecyclerView.ViewHolder(binding.root) {
    private val indicatorArrow: ImageView = binding.ivRouteLegIndicatorArrow
    val gapView: View = binding.gapView
    val legIcon: ImageView = binding.ivRouteLegIcon
    val bottomDivider: ViewGroup = binding.llBottomDivider
    val verticalDivider: ViewGroup = binding.llLegDetails
    val horizontalDivider: View = binding.llLineAndDestination
    val directionDetails: View = binding.llRouteLeg
    val verticalLineIcon: ImageView = binding.multilegVerticalLineIcon
    val verticalLineView: MultilegVerticalLineView = binding.multilegVerticalLineView
    private val lineView: MultilegRouteLineBadgeView = binding.tvRouteLegLineTitle
    private val lineImage: ImageView = binding.tvRouteLegLineImage
    val lineBoundDestination: CustomTextView = binding.tvRouteLegLineBoundDestination
    val instructions: CustomTextView = binding.tvInstructions
    val secondaryInstructions: CustomTextView = binding.tvLegSecInstructions
    val legTitle: CustomTextView = binding.tvRouteLegTitle
    val legId: CustomTextView = binding.tvRouteLegId
    val walkingLegId: TextView = binding.tvRouteWalkingLegId
    private val price: CustomTextView = binding.tvRouteLegPrice
    val pickupTime: CustomTextView = binding.tvRouteLegPickupTime
    val pickupTimeTitle: CustomTextView = binding.tvRouteLegPickupTimeTitle
    val dropoffTime: CustomTextView = binding.tvRouteLegDropoffTime
    val dropoffTimeTitle: CustomTextView = binding.tvRouteLegDropoffTimeTitle
    private val bottomContainer: View = binding.llBottomContainer

    /**
     * Gives the bottom container the dimension-resource top margin when either the price or the
     * horizontal divider is visible, and zero otherwise; the other three margins keep their
     * current values.
     */
    fun updateBottomMargin() {
        val price = this.price

        val buttonParams = bottomContainer.layoutParams as ViewGroup.MarginLayoutParams

        val topMargin = if (price.visibility == View.VISIBLE || horizontalDivider.visibility == View.VISIBLE) {
            with(bottomContainer.resources) {
                getDimensionPixelSize(R.dimen.multi_leg_list_item_bottom_container_top_margin)
            }
        } else {
            0
        }

        buttonParams.setMargins(
            buttonParams.leftMargin,
            topMargin,
            buttonParams.rightMargin,
            buttonParams.bottomMargin
        )

        // Assigning the params back, rather than only changing them in place, makes the view
        // request a layout so the new margin takes effect.
        bottomContainer.layoutParams = buttonParams
    }

    /**
     * A null time or a null timestamp hides the dropoff value. The title is bound separately, so a
     * title can still show beside a hidden time.
     */
    fun bindDropoffTime(time: TimeAndZone?, title: String?) {
        val timestamp = time?.timestamp

        if (timestamp == null) {
            dropoffTime.visibility = View.GONE
        } else {
            val formattedTime = TimeFormatter.formatTime(timestamp)
            TextFormatUtils.setTextOrHide(formattedTime, dropoffTime)
        }

        TextFormatUtils.setTextOrHide(title, dropoffTimeTitle)
    }

    fun bindLineBadge(
        color: Int,
        tintable: Boolean,
        lineIconUrl: String?,
        lineName: String?,
    ) {
        MultilegIconHelper.bindBadge(lineImage, lineView, color, tintable, lineIconUrl, lineName)
    }

    /**
     * Only an explicit true shows the arrow; false and null both remove it from the layout.
     */
    fun setArrowVisible(current: Boolean?) {
        val visibility = if (current == true) View.VISIBLE else View.GONE
        indicatorArrow.visibility = visibility
    }

    /**
     * Chooses between a formatted clock time and an ETA text for the pickup field, and uses the
     * same case to decide whether the pickup title shows. The title is visible in every case
     * except PICKUP_ETA, including when there is no time at all.
     */
    fun bindPickupTime(time: TimeAndZone?, title: String?, isLiveEta: Boolean = false) {
        val timestamp = time?.timestamp
        var hasTitle: Boolean

        if (time == null || timestamp == null) {
            pickupTime.visibility = View.GONE
            hasTitle = true
        } else {
            val displayTime: String?
            when (time.timeDisplayType) {
                // A null display type is treated like a pickup window. Resetting to black text
                // with no compound drawables keeps a recycled row from carrying over a color or
                // drawable set for an earlier leg.
                null, TimeDisplayType.PICKUP_WINDOW -> {
                    pickupTime.setTextColor(
                        ContextCompat.getColor(pickupTime.context, android.R.color.black)
                    )
                    pickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    displayTime = TimeFormatter.formatTime(timestamp)
                    hasTitle = true
                }
                // The ETA text stands in for the title, so hasTitle is false. It is marked live
                // only when isLiveEta is true, which defaults to false.
                TimeDisplayType.PICKUP_ETA -> {
                    if (isLiveEta) {
                        EtaViewHelper.markLive(pickupTime)
                    } else {
                        EtaViewHelper.markNotLive(pickupTime)
                    }
                    displayTime = EtaViewHelper.formatEta(timestamp, null)
                    hasTitle = false
                }
                else -> {
                    // Any other display type gets no time text, but the title stays visible.
                    displayTime = null
                    hasTitle = true
                }
            }
            TextFormatUtils.setTextOrHide(displayTime, pickupTime)
        }

        // When shown, the title text comes straight from title, so a null title leaves a visible
        // empty view.
        if (hasTitle) {
            pickupTimeTitle.visibility = View.VISIBLE
            pickupTimeTitle.text = title
        } else {
            pickupTimeTitle.visibility = View.GONE
        }
    }

    fun bindPrice(priceStr: String?) {
        TextFormatUtils.setTextOrHide(priceStr, price)
    }
}
