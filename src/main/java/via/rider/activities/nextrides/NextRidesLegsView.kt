/*
 * Lays out a ride's legs as a row of LegPreviewView children and sets one content description for
 * the whole row. LegPreviewMapper turns the previews into display items for the given maxWidth,
 * and only items marked visible are added. Each child's describeLeg text is appended in the same
 * order, with a between-legs label before it wherever an arrow is shown.
 */
package via.rider.activities.nextrides

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.ridewithvia.lou.saintlouis.R
import via.rider.frontend.entity.ride.recurring.LegPreview

/**
 * Displays the legs of a ride in the Next Rides screen, one row per visible leg preview.
 */
class NextRidesLegsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    private val betweenTripLegsAccessibilityLabel: String
        get() = resources.getString(R.string.talkback_between_trip_legs_preview)

    init {
        LayoutInflater.from(context).inflate(R.layout.prescheduled_ride_item_legs, this, true)
    }

    /**
     * Populates the view with the visible legs and builds its accessibility description.
     */
    fun populateLegs(legsPreviews: List<LegPreview>, maxWidth: Int) {
        // Clears the layout inflated in init and any rows from an earlier call, so repeated calls
        // do not stack rows.
        removeAllViews()
        val accessibilityLabel = StringBuilder()
        val displayItems = LegPreviewMapper.mapLegs(legsPreviews, maxWidth, context)
        displayItems.filter { it.isVisible }.forEachIndexed { index, legItm ->
            val legPreview = LegPreviewView(context)
            val legDetail: LegPreview = legItm.preview
            // The index counts only visible items, so the first visible leg never gets an arrow or
            // a between-legs label, even when a hidden item came before it.
            val showBetweenLabel = if (index == 0) false else legItm.showBetweenLabel

            legPreview.bindLeg(
                legPreview = legDetail,
                shouldShowArrow = showBetweenLabel,
                showBadge = legItm.showBadge,
            )

            if (showBetweenLabel) {
                accessibilityLabel.append(betweenTripLegsAccessibilityLabel)
            }
            accessibilityLabel.append(legPreview.describeLeg(legDetail))
            addView(legPreview)
        }
        contentDescription = accessibilityLabel.toString()
    }
}
