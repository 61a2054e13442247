/*
 * Binds a list of multi-leg trip items to three row kinds in a RecyclerView: a title header, one
 * row per leg and a price summary footer. updateData stores the items with the ride status, price
 * list and disclaimer, then rebinds everything. getItemViewType reads each item's header and
 * footer flags, onCreateViewHolder inflates the matching binding, and onBindViewHolder fills it.
 * The footer uses the prices and disclaimer from the last updateData call, so that call must come
 * before binding for them to show. Leg rows get text, times, a line badge, a line color and a
 * spoken summary for accessibility.
 */
package via.rider.activities.multileg

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.ridewithvia.lou.saintlouis.R
import via.rider.databinding.HeaderBinding
import via.rider.databinding.LegItemBinding
import via.rider.databinding.PriceSummaryBinding
import via.rider.frontend.entity.directions.MultiLegItem
import via.rider.frontend.entity.directions.TripPrice
import via.rider.frontend.entity.ride.RideStatus
import via.rider.util.LineColorUtils
import via.rider.util.TextFormatUtils

/**
 * Shows a list of trip steps, such as [MultiLegType.WALKING] or [MultiLegType.VIA] legs,
 * between a header and a price summary footer.
 */
class MultiLegAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds header, leg and footer items alike, so an index here is the adapter position. It is
     * replaced only when updateData receives a non-null list.
     */
    private val routeLegs = ArrayList<MultiLegItem>()
    private var viaPosition : Int? = null
    private var rideStatus: RideStatus? = null
    /**
     * Read by the footer row at bind time, so a new value shows only after the rebind that
     * updateData triggers.
     */
    private var tripPrices: List<TripPrice>? = null
    private var disclaimer: String? = null

    /**
     * Base for the footer row. It is open so PriceSummaryViewHolder can extend it with price slots
     * and share the title view.
     */
    open class TitleViewHolder(binding: PriceSummaryBinding) : RecyclerView.ViewHolder(binding.root) {
        val titleView = binding.tvRequestedTitle
    }

    open class HeaderViewHolder(binding: HeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        val titleView = binding.tvRequestedTitle
    }


    /**
     * Callers pass positions from RecyclerView, which stay below getItemCount.
     */
    private fun getLegAt(position: Int) = routeLegs[position]
    private fun isViaType(type: String?) = MultiLegType.VIA.type == type

    /**
     * A null legs argument keeps the current items in place. The status, prices and disclaimer are
     * overwritten even when null, and a null price list leaves every footer price slot hidden on
     * the next bind.
     */
    fun updateData(legs: List<MultiLegItem>?, rideStatus: RideStatus?, tripPrices: List<TripPrice>?, disclaimer: String?) {
        this.rideStatus = rideStatus
        this.tripPrices = tripPrices
        this.disclaimer = disclaimer

        legs?.let {
            routeLegs.clear()
            routeLegs.addAll(it)
        }

        // Records the index of the first VIA leg. If there is no VIA leg, the earlier value is
        // left as it was.
        for(i in 0 until routeLegs.size) {
            if(routeLegs[i].multiLeg?.type == MultiLegType.VIA.type) {
                viaPosition = i
                break
            }
        }

        // Rebinds every row, because a new list may change the count, the view types and the
        // footer content at once.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return routeLegs.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The header flag is checked first, so an item flagged as both header and footer is
            // shown as a header.
            getLegAt(position).isHeader -> VIEW_TYPE_HEADER
            getLegAt(position).isFooter -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_LEG
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val legItem = routeLegs[position]
        val rawType = getItemViewType(position)

        when(rawType) {
            VIEW_TYPE_HEADER -> {
                val t: HeaderViewHolder = holder as HeaderViewHolder
                t.titleView.text = legItem.requestedTitle
            }
            VIEW_TYPE_FOOTER -> {
                val t: PriceSummaryViewHolder = holder as PriceSummaryViewHolder
                t.titleView.text = legItem.requestedTitle
                t.bindPrices(tripPrices)
                t.setDisclaimer(disclaimer)
            }
            VIEW_TYPE_LEG -> {
                // An item with no multiLeg returns here, so the recycled row keeps whatever it
                // showed before.
                val leg = legItem.multiLeg ?: return
                // Guards the cast, because only MultilegLegViewHolder has the leg views used
                // below.
                if (holder !is MultilegLegViewHolder) return
                val t: MultilegLegViewHolder = holder
                val isVia = isViaType(leg.type)
                if (isVia) {
                    viaPosition = position
                }

                t.legIcon.setImageResource(MultilegIconHelper.iconFor(leg.type))
                with(TextFormatUtils) { t.instructions.bindText(leg.legInstructions) }
                with(TextFormatUtils) { t.legTitle.bindText(leg.destinationTitle) }


                var legId: String? = null
                when {
                    !leg.pickupDescription.isNullOrEmpty() -> {
                        legId = leg.pickupDescription
                        if(!leg.legDescription.isNullOrEmpty()) legId += " | ${leg.legDescription}"
                    }
                    !leg.legDescription.isNullOrEmpty() -> legId = leg.legDescription
                }

                with(TextFormatUtils) { t.legId.bindText(legId) }
                with(TextFormatUtils) { t.lineBoundDestination.bindText(leg.finalDestination) }
                with(TextFormatUtils) { t.secondaryInstructions.bindText(leg.legSecInstructions) }

                t.bindPickupTime(leg.pickupTime, leg.pickupTitle, legItem.isLiveEta)

                t.bindDropoffTime(leg.dropoffTime, leg.dropoffTitle)

                t.bindPrice(leg.priceStr)

                t.setArrowVisible(leg.isCurrent)

                // VIA legs take their badge from the service icon and name. Other legs take it
                // from the line's icon and name.
                val badgeImage = if (isVia) leg.serviceIconUrl else leg.lineIconUrl
                val badgeText = if (isVia) leg.serviceName else leg.lineName


                var vehicleColor: Int? = null
                // With no badge image, no badge text and no final destination, the divider is
                // hidden and vehicleColor stays null. A null color later selects the default line
                // color unless the leg has a service name.
                if (badgeImage.isNullOrEmpty() && badgeText.isNullOrEmpty() && leg.finalDestination.isNullOrEmpty()) {
                    t.horizontalDivider.visibility = View.GONE
                } else {
                    t.horizontalDivider.visibility = View.VISIBLE
                    // Resolved from the leg's line color string through LineColorUtils, using the
                    // row's context.
                    vehicleColor = LineColorUtils.getColor(t.lineBoundDestination.context, leg.lineColor)

                    // Via legs and legs with their own line color use the line color on the badge
                    var useLineColor = isVia
                    if (!leg.lineColor.isNullOrEmpty()) {
                        useLineColor = true
                    }
                    if (!leg.finalDestination.isNullOrEmpty()) {
                        t.lineBoundDestination.text = leg.finalDestination
                    }
                    t.bindLineBadge(
                        vehicleColor,
                        useLineColor,
                        badgeImage,
                        badgeText
                    )

                }

                t.verticalLineView.visibility = View.VISIBLE
                // Any leg with a service name draws its line in the accent color and overrides the
                // color found above. For example, a leg with both serviceName and lineColor set
                // still gets colorAccent.
                vehicleColor =
                    if (leg.serviceName.isNullOrEmpty()) vehicleColor else ContextCompat.getColor(t.verticalLineView.context, R.color.colorAccent)

                // A null color means there was no badge area and no service name. The line then
                // falls back to its default color, and the icon's tint is left unchanged.
                if (vehicleColor != null) {
                    t.verticalLineView.setLineColor(vehicleColor)
                    t.verticalLineIcon.setColorFilter(vehicleColor, PorterDuff.Mode.MULTIPLY)
                } else {
                    t.verticalLineView.setDefaultLineColor(t)
                }
                t.verticalLineView.setMode(MultilegVerticalLineView.LineMode.Default)


                // Walking legs draw a dashed line with no stop icon and no bottom divider, and
                // show a gap view instead. The other branch restores these views, which matters
                // because rows are recycled across leg types.
                if (leg.type == MultiLegType.WALKING.type) {
                    t.verticalLineView.setMode(MultilegVerticalLineView.LineMode.Dashed)
                    t.verticalLineIcon.visibility = View.GONE
                    t.bottomDivider.visibility = View.GONE
                    t.gapView.visibility = View.VISIBLE

                    // A walking leg may have main instructions but no secondary ones, plus a
                    // dropoff title with a timestamp. In that case the dropoff title moves into
                    // the pickup slot with no time, the dropoff time shows with no title, and both
                    // replace the values bound above.
                    if (!leg.legInstructions.isNullOrEmpty()
                        && leg.legSecInstructions.isNullOrEmpty()
                        && !leg.dropoffTitle.isNullOrEmpty() && leg.dropoffTime?.timestamp != null) {
                            t.bindPickupTime(null, leg.dropoffTitle)
                            t.bindDropoffTime(leg.dropoffTime, null)
                    }

                    // Walking rows also show the combined id in their own view, in addition to the
                    // legId view set above.
                    with(TextFormatUtils) { t.walkingLegId.bindText(legId) }
                } else {
                    t.verticalLineView.setMode(MultilegVerticalLineView.LineMode.Default)
                    t.verticalLineIcon.visibility = View.VISIBLE
                    t.bottomDivider.visibility = View.VISIBLE
                    t.gapView.visibility = View.GONE
                }


                t.updateBottomMargin()

                // Each bind sets a new delegate that replaces the previous one, so the spoken text
                // matches the leg bound last. The whole row is read as one node, with its text
                // built from the row's visible parts.
                ViewCompat.setAccessibilityDelegate(holder.itemView, object: AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        val builder = StringBuilder()

                        // Recurses into visible view groups and appends text only from visible
                        // TextViews, adding a space after each. Hidden views, hidden groups and
                        // views that are not text add nothing.
                        fun appendViewText(view: View) {
                            if (view is ViewGroup &&
                                view.visibility == View.VISIBLE) {
                                view.children.forEach {
                                    appendViewText(it)
                                }
                                return
                            }
                            val contentDescription =
                                if (view is TextView && view.visibility == View.VISIBLE)
                                    view.text
                                else null
                            if (!contentDescription.isNullOrEmpty()) builder.append("$contentDescription ")
                        }

                        appendViewText(t.instructions)
                        // Walking rows skip the pickup time and the dropoff title, which fits the
                        // swapped values set above. Other rows read the pickup first, then the
                        // details, and the dropoff last.
                        if (leg.type == MultiLegType.WALKING.type) {
                            appendViewText(t.secondaryInstructions)
                            appendViewText(t.directionDetails)
                            appendViewText(t.pickupTimeTitle)
                            appendViewText(t.dropoffTime)
                        } else {
                            appendViewText(t.verticalDivider)
                            appendViewText(t.pickupTimeTitle)
                            appendViewText(t.pickupTime)
                            appendViewText(t.secondaryInstructions)
                            appendViewText(t.directionDetails)
                            appendViewText(t.bottomDivider)
                            appendViewText(t.dropoffTimeTitle)
                            appendViewText(t.dropoffTime)
                        }

                        info.text = builder.toString()
                        super.onInitializeAccessibilityNodeInfo(host, info)
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than header or footer gets a leg row. Views are inflated with
        // attachToRoot false because RecyclerView attaches them itself.
        val tripStepItemView: RecyclerView.ViewHolder = when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(HeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            VIEW_TYPE_FOOTER -> PriceSummaryViewHolder(PriceSummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> MultilegLegViewHolder(LegItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
        return tripStepItemView
    }

    companion object {
        /**
         * These distinct values are returned by getItemViewType and switched on in
         * onCreateViewHolder and onBindViewHolder.
         */
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_LEG = 2
        private const val VIEW_TYPE_FOOTER = 3
    }
}
