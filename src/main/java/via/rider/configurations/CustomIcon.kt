package via.rider.configurations

import androidx.annotation.DrawableRes
import com.ridewithvia.lou.saintlouis.R

/**
 * The map icons a seasonal configuration may replace, with the app's own drawable for each.
 */
enum class CustomIcon(@DrawableRes val defaultResId: Int) {
    ORIGIN_PIN(R.drawable.ic_set_on_map_pickup),
    DESTINATION_PIN(R.drawable.ic_set_on_map_dropoff),
    MARKER_DISABLED(R.drawable.ic_pickup_dropoff_spot),
    PICKUP_MARKER(R.drawable.ic_pu_right_up),
    DROPOFF_MARKER(R.drawable.ic_do_right_down),
}
