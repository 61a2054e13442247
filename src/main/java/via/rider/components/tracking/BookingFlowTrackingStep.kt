package via.rider.components.tracking

import androidx.annotation.StringRes
import com.ridewithvia.lou.saintlouis.R

/**
 * A step of the booking flow, with the title its header shows.
 */
enum class BookingFlowTrackingStep(@StringRes val titleId: Int) {
    EXTRA_PASSENGERS(R.string.booking_step_extra_passengers)
}
