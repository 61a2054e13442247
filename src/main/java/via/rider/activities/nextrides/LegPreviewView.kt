/*
 * Renders one leg of a ride as a compact horizontal strip with a type icon, an optional duration,
 * an optional leading arrow and an optional line or service badge. It also builds that leg's
 * spoken description. bindLeg and describeLeg take the same LegPreview and do not depend on each
 * other, so a caller such as NextRidesLegsView binds the view and then appends describeLeg's text
 * to its own label. Via-type legs take the badge icon and name from the service fields, and all
 * other legs take them from the line fields.
 */
package via.rider.activities.nextrides

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ridewithvia.lou.saintlouis.R
import via.rider.activities.multileg.MultiLegType
import via.rider.activities.multileg.MultilegIconHelper
import via.rider.databinding.LegPreviewItemBinding
import via.rider.frontend.entity.ride.recurring.LegPreview

/**
 * View for a single leg preview in a horizontal row, used by NextRidesLegsView.
 * Shows the leg icon, duration, arrow and line badge.
 */
class LegPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Inflating with attachToRoot true adds the layout's views as children of this LinearLayout.
     */
    private val binding = LegPreviewItemBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    init {
        orientation = HORIZONTAL
    }

    fun bindLeg(
        legPreview: LegPreview,
        shouldShowArrow: Boolean,
        showBadge: Boolean,
    ) {
        val legIcon: ImageView = binding.ivLegIcon

        binding.ivLegRightArrow.visibility = if (shouldShowArrow) View.VISIBLE else View.GONE
        legIcon.setImageResource(MultilegIconHelper.iconFor(legPreview.type))

        // A null duration counts as 0, so the duration view shows only for a positive value. For
        // example, null, 0 or -3 hide it, while 12 shows "12".
        val shouldShowDuration = (legPreview.duration ?: 0) > 0
        binding.ivLegDuration.visibility = if (shouldShowDuration) View.VISIBLE else View.GONE
        if (shouldShowDuration) {
            binding.ivLegDuration.text = legPreview.duration.toString()
            binding.ivLegDuration.visibility = View.VISIBLE
        }

        if (showBadge) {
            val iconUrl = if (legPreview.isViaType()) {
                legPreview.serviceIconUrl
            } else {
                legPreview.lineIconUrl
            }
            val serviceOrLineName = if (legPreview.isViaType()) {
                legPreview.serviceName
            } else {
                legPreview.lineName
            }

            // The badge is hidden only when both the icon URL and the name are null or empty;
            // either one alone is enough to bind it.
            val noIconOrName =
                (iconUrl.isNullOrEmpty() && serviceOrLineName.isNullOrEmpty())

            if (noIconOrName) {
                binding.tvRouteLegLineTitle.visibility = View.GONE
                binding.tvRouteLegLineImage.visibility = View.GONE
            } else {
                val shouldColorBg: Boolean
                val color: Int
                // With no line color, the primary color is used and the background is colored only
                // for Via-type legs. With a line color, the background is always colored, using
                // the parsed value or the primary color when parsing fails.
                if (legPreview.lineColor.isNullOrEmpty()) {
                    color = ContextCompat.getColor(context, R.color.colorPrimary)
                    shouldColorBg = legPreview.isViaType()
                } else {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, in which case the primary color is used.
                    color = try {
                        Color.parseColor(legPreview.lineColor)
                    } catch (e: IllegalArgumentException) {
                        ContextCompat.getColor(context, R.color.colorPrimary)
                    }
                    shouldColorBg = true
                }

                MultilegIconHelper.bindBadge(
                    binding.tvRouteLegLineImage,
                    binding.tvRouteLegLineTitle,
                    color,
                    shouldColorBg,
                    iconUrl,
                    serviceOrLineName
                )
            }
        } else {
            // With showBadge false, both badge views are hidden whatever the leg data holds.
            binding.tvRouteLegLineTitle.visibility = View.GONE
            binding.tvRouteLegLineImage.visibility = View.GONE
        }
    }

    /**
     * Builds a spoken label from the leg type. Transit types name the mode and the line if there
     * is one, walking uses the duration, and Via uses the service name, or the app name when that
     * is null or empty. Unknown types give an empty string, which adds nothing when a caller
     * appends it.
     */
    fun describeLeg(legPreview: LegPreview): String {
        val accessibilityStr = when (legPreview.type) {
            MultiLegType.BUS.type ->
                buildLegLabel(legPreview, R.string.talkback_bus_leg)
            // All four train kinds share the same train label.
            MultiLegType.TRAIN.type,
            MultiLegType.COMMUTER_TRAIN.type,
            MultiLegType.HIGH_SPEED_TRAIN.type,
            MultiLegType.LONG_DISTANCE_TRAIN.type ->
                buildLegLabel(legPreview, R.string.talkback_train_leg)
            MultiLegType.TRAM.type ->
                buildLegLabel(legPreview, R.string.talkback_tram_leg)
            MultiLegType.SUBWAY.type ->
                buildLegLabel(legPreview, R.string.talkback_subway_leg)
            MultiLegType.WALKING.type -> {
                resources.getString(R.string.talkback_walking_leg_preview, legPreview.duration)
            }
            MultiLegType.VIA.type -> {
                val serviceName = if (legPreview.serviceName.isNullOrEmpty()) {
                    resources.getString(via.rider.infra.R.string.app_name)
                } else {
                    legPreview.serviceName
                }
                resources.getString(R.string.talkback_via_leg_preview, serviceName)
            }
            else -> {
                ""
            }
        }

        return accessibilityStr
    }

    /**
     * Returns the mode name alone when the line name is null or empty. Otherwise it fills the mode
     * name and line name into the public transportation template.
     */
    private fun buildLegLabel(legPreview: LegPreview, legTypeResId: Int): String {
        val string = resources.getString(legTypeResId)
        val legTypeName = string

        if (!legPreview.lineName.isNullOrEmpty()) {
            val template = R.string.talkback_public_transportation_leg_preview
            val label = resources.getString(template, legTypeName, legPreview.lineName)
            return label
        }

        return legTypeName
    }
}
