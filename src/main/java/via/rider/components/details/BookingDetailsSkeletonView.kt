package via.rider.components.details

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.ridewithvia.lou.saintlouis.R
import via.rider.components.skeleton.SkeletonView
import via.rider.databinding.BookingDetailsSkeletonViewBinding
import via.rider.features.splash.usecase.entry_points.FeatureToggleEntryPoints

/**
 * A [SkeletonView] shown as a loading placeholder for the booking details fields.
 */
class BookingDetailsSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SkeletonView(context, attrs, defStyleAttr) {

    private lateinit var binding: BookingDetailsSkeletonViewBinding

    override fun getLayoutId(): Int = R.layout.booking_details_skeleton_layout

    override fun getLottieFileName(): String = "title_subtitle_flash_animation.json"

    override fun inflateLayout() {
        super.inflateLayout()

        // Must run after super.inflateLayout and before updateVisibility, which reads this
        // binding.
        binding = BookingDetailsSkeletonViewBinding.inflate(LayoutInflater.from(context), this, true)
        updateVisibility()
    }

    /**
     * Shows the travel reason and notes skeletons only when the matching feature toggles
     * of the local feature toggle repository are enabled.
     */
    private fun updateVisibility() {
        // Toggles are read once, when the layout is inflated; later toggle changes show only after
        // another inflation.
        val featureToggles = FeatureToggleEntryPoints.getInstance().getLocalFeatureToggleRepository()
        binding.llTravelReasonSkeleton.visibility = if (featureToggles.isShowTravelReasonPopup) View.VISIBLE else View.GONE
        binding.llNotesSkeleton.visibility =
            if (featureToggles.isPickupAndDropoffNotesEnabled) View.VISIBLE else View.GONE
    }
}
