package via.rider.activities.multileg

import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.ridewithvia.lou.saintlouis.R

/**
 * Icons and line badges of a trip's legs.
 */
object MultilegIconHelper {

    /** The icon of a leg type (a [MultiLegType.type]); an unknown type gets the Via icon. */
    @JvmStatic
    @DrawableRes
    fun iconFor(type: String?): Int =
        type?.let { MultiLegType.fromType(it) }?.plexIcon ?: R.drawable.ic_plex_via

    /**
     * Shows the line's icon when it has one, else its name in a badge of [color], filled when
     * [tintable]. Both are hidden when there is neither.
     */
    @JvmStatic
    fun bindBadge(
        lineImage: ImageView,
        lineView: MultilegRouteLineBadgeView,
        color: Int,
        tintable: Boolean,
        lineIconUrl: String?,
        lineName: String?
    ) {
        if (!lineIconUrl.isNullOrEmpty()) {
            lineImage.visibility = View.VISIBLE
            lineView.visibility = View.GONE
            Glide.with(lineImage).load(lineIconUrl).into(lineImage)
        } else if (!lineName.isNullOrEmpty()) {
            lineImage.visibility = View.GONE
            lineView.visibility = View.VISIBLE
            lineView.setBadge(lineName, color, tintable)
        } else {
            lineImage.visibility = View.GONE
            lineView.visibility = View.GONE
        }
    }
}
