package via.rider.activities.nextrides

import android.content.Context
import android.util.TypedValue
import via.rider.activities.multileg.MultiLegType
import via.rider.frontend.entity.ride.recurring.LegPreview

/**
 * Fits a ride's legs into a row [maxWidth] pixels wide: all legs with their line badges when they
 * fit, else without badges, else as many legs as fit.
 */
object LegPreviewMapper {

    /** One leg of the row: whether it shows, and with an arrow before it and its badge. */
    data class LegDisplayItem(
        val preview: LegPreview,
        val isVisible: Boolean,
        val showBetweenLabel: Boolean,
        val showBadge: Boolean,
    )

    private const val LEG_WIDTH_DP = 48f
    private const val ARROW_WIDTH_DP = 16f
    private const val BADGE_WIDTH_DP = 48f

    @JvmStatic
    fun mapLegs(legs: List<LegPreview>, maxWidth: Int, context: Context): List<LegDisplayItem> {
        val metrics = context.resources.displayMetrics
        fun px(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
        fun width(withBadges: Boolean): Float = legs.indices.sumOf { index ->
            val leg = legs[index]
            val badge = if (withBadges && hasBadge(leg)) px(BADGE_WIDTH_DP) else 0f
            val arrow = if (index > 0) px(ARROW_WIDTH_DP) else 0f
            (px(LEG_WIDTH_DP) + badge + arrow).toDouble()
        }.toFloat()

        val showBadges = width(true) <= maxWidth
        if (showBadges || width(false) <= maxWidth) {
            return legs.mapIndexed { index, leg -> LegDisplayItem(leg, true, index > 0, showBadges) }
        }
        var used = 0f
        return legs.mapIndexed { index, leg ->
            used += px(LEG_WIDTH_DP) + if (index > 0) px(ARROW_WIDTH_DP) else 0f
            LegDisplayItem(leg, used <= maxWidth, index > 0, false)
        }
    }

    private fun hasBadge(leg: LegPreview): Boolean = leg.type != MultiLegType.WALKING.type
}
